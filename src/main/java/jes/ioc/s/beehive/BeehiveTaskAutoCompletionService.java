/*
 * Job that marks task instances FINISH once they fall far enough behind the current period. For
 * each task template it picks a period count: the template's AUTO_CLOSE_PERIOD if set, otherwise
 * the taskConfig value. It then steps back that many periods from today's period of the template's
 * frequency and finishes unfinished instances of that template and subsystem whose data date is
 * earlier. Templates with frequency "L", or whose resolved count is 0, are left alone.
 */
package jes.ioc.s.beehive;

import httl.util.StringUtils;

import java.util.List;
import java.util.Map;

import jes.subsystem.s.JdbcSupportDAO;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.utils.DateUtil;

import org.springframework.stereotype.Service;

/**
 * 报送任务状态维护：将超过自动关闭周期的任务实例置为完成
 *
 */
@Service
public class BeehiveTaskAutoCompletionService extends jes.pub.runtime.Runnable {

    public void run(String taskConfig) {

        String allTaskSql = "select * from beehive_task_template";
        List<Map<String, Object>> allBeehiveTasks = JdbcSupportDAO.getJdbcTemplate().queryForList(allTaskSql);
        if(null == allBeehiveTasks || allBeehiveTasks.isEmpty()) {
            return;
        }

        Integer autoTaskPeriod = 0;
        // A blank or "0" taskConfig leaves the default at 0, which disables closing for templates
        // without their own period.
        if (StringUtils.isNotBlank(taskConfig) && !"0".equals(taskConfig)) {
            autoTaskPeriod = getAutoCompletionFrequence(taskConfig);
        }
        
        for (Map<String, Object> beehiveTask : allBeehiveTasks) {
        	if("L".equals(String.valueOf(beehiveTask.get("TASK_FREQUENCE")))) {
            	continue;
            }
            int period = autoTaskPeriod;
            // A non-blank template value replaces the default even when it parses to 0 or fails to
            // parse, which disables closing for that template.
            if (null != beehiveTask.get("AUTO_CLOSE_PERIOD")) {
                String autoClosePeriod = beehiveTask.get("AUTO_CLOSE_PERIOD").toString();
                if (StringUtils.isNotBlank(autoClosePeriod)) {
                    period = getAutoCompletionFrequence(autoClosePeriod);
                }
            }                
            
            if (0 == period || null == beehiveTask.get("TASK_FREQUENCE")) {
            	continue;
            }

            String frequencyTypeStr = beehiveTask.get("TASK_FREQUENCE").toString();
            FrequenceType frequenceType = FrequenceType.getTypeByString(frequencyTypeStr);
            // An unrecognised frequency string is treated as monthly.
            if (frequenceType == null) {
                frequenceType = FrequenceType.month;
            }
            Frequence frequence = Frequence.getInstance(DateUtil.getToday(), frequenceType);
            // Example: a monthly template with period 2 steps back two months from today's monthly
            // period, and instances dated before that period's date are closed.
            Frequence completionFrequence = frequence.prev(period);
            String completionDate = completionFrequence.getDataDate();
            
            String taskTemplateId = beehiveTask.get("TASK_TEMPLATE_ID").toString();
            String ssId = beehiveTask.get("SS_ID").toString();
            
            String sql = "update beehive_task_instance "
                    + "set TASK_STATUS='FINISH' "
                    + "where TASK_TEMPLATE_ID=? and SS_ID=? and TASK_STATUS <> 'FINISH' and DATA_DATE<?";

            // Already finished rows are excluded by the where clause, so running the job again
            // changes nothing new.
            JdbcSupportDAO.getJdbcTemplate().update(sql, new Object[]{taskTemplateId, ssId, completionDate});            
        }
    }
    
    /**
     * Negative or non-numeric text gives 0, which callers treat as "do not close".
     */
    private Integer getAutoCompletionFrequence(String frequenceStr) {
    	Integer frequence = 0;

        try {
            frequence = Integer.parseInt(frequenceStr);
            if (frequence >= 0) {
                return frequence;
            }

            return 0;
        }catch (NumberFormatException e) {
            return 0;
        }
    }
}
