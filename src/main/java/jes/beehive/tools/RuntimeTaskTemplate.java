/*
 * Runs as a scheduled task that hands one task template out for a given data date. Before a run,
 * checkRunned reports whether a distributed job or task instance already exists for that date, and
 * checkErrorInfo checks the batch and frequency dependencies. runTask then deploys the task
 * directly or issues it as a distributed job. The same per-subsystem DJOB setting picks the path
 * in both checkRunned and runTask. The template and both services must be set before these methods
 * are called, since each one reads them.
 */
package jes.beehive.tools;

import java.util.Map;

import jes.beehive.entity.DeploryTaskParameter;
import jes.beehive.entity.TaskInstance;
import jes.beehive.entity.TaskInstanceKey;
import jes.beehive.entity.TaskTemplate;
import jes.ioc.s.beehive.TaskManagerService;
import jes.pub.runtime.AbstractScheduledTask;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.ScheduledTaskResult;
import jes.pub.syslog.NoSysLogger;
import jes.subsystem.s.ClusterService;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;

/**
 * 任务自动执行模板（任务路由）
 *
 */
public class RuntimeTaskTemplate extends AbstractScheduledTask {
    
    private static final Logger logger = Logger.getLogger(RuntimeTaskTemplate.class);
    
    /**
     * Looks up task instances and existing jobs, checks dependencies and does local deployment.
     */
    private TaskManagerService taskManagerService;
    /**
     * Issues the distributed job when the DJOB setting is on.
     */
    private ClusterService clusterService;
    /**
     * Supplies subsystem, template id, batch, frequency and deployment options for every check and
     * run.
     */
    private TaskTemplate taskTemplate;
    //下发的登录用户
    private String longinUserId;
 
    /**
     * 下发的登录用户
     */
    public String getLonginUserId() {
        return longinUserId;
    }

    /**
     * 下发的登录用户
     */
    public void setLonginUserId(String longinUserId) {
        this.longinUserId = longinUserId;
    }

    
    /**
     * 获取当前任务
     */
    public TaskTemplate getTaskTemplate() {
        return taskTemplate;
    }

    /**
     * 设置当前任务
     */
    public void setTaskTemplate(TaskTemplate taskTemplate) {
        this.taskTemplate = taskTemplate;
    }
    
    /**
     * 获取任务管理服务
     */
    public TaskManagerService getTaskManagerService() {
        return taskManagerService;
    }

    /**
     * 设置任务管理服务
     */
    public void setTaskManagerService(TaskManagerService taskManagerService) {
        this.taskManagerService = taskManagerService;
    }

    /**
     * 获取集群服务(单点/分布式处理)
     */
    public ClusterService getClusterService() {
        return clusterService;
    }

    /**
     * 设置集群服务(单点/分布式处理)
     */
    public void setClusterService(ClusterService clusterService) {
        this.clusterService = clusterService;
    }
    
    /**
     * 校验任务是否执行
     * @param dataDate -- 数据日期
     */
    public boolean checkRunned(String dataDate) throws java.lang.Throwable {
        TaskInstance taskInstances;
    	try{
    		// The setting key repeats the subsystem id; for subsystem S1 it is
    		// S1.S1_DEPLORY_TASK_DJOB, and it defaults to N.
    		String ssId=taskTemplate.getSsId();
    		// In DJOB mode, an existing job named DEPLORY_TASK_ plus the subsystem id counts as
    		// already run, and the instance lookup is skipped.
    		if ("Y".equals(JesConfig.getConfigValue(ssId + "." + ssId + "_" + "DEPLORY_TASK" + "_DJOB", "N")) && 
    				taskManagerService.isExistDjob("DEPLORY_TASK_"+ssId, dataDate, taskTemplate.getTaskTemplateId())) {
    			logger.info("=============任务下发失败：[" + taskTemplate.getTaskTemplateId() + "][" + dataDate+ "]DJOB实例已存在！");
    			return true;
    		}
			// Instance key is subsystem, template and data date, so each template runs at most
			// once per date by this check.
			TaskInstanceKey key = new TaskInstanceKey();
			key.setSsId(ssId);
			key.setTaskTemplateId(taskTemplate.getTaskTemplateId());
			key.setDataDate(dataDate);
			taskInstances = taskManagerService.selectByPrimaryKey(key);
			if (taskInstances!=null){
				logger.info("=============任务下发失败：[" + taskTemplate.getTaskTemplateId() + "][" + dataDate+ "]任务实例已存在！");
			}
		} catch (Throwable e) {
			// Any failure is logged and reported as not yet run, so the caller may go on to
			// deploy.
			logger.error("checkRunned(String)", e);
			return false;
		}
		// True only when an instance row exists for the key.
		return taskInstances != null;
    }

    
    /**
     * 校验依赖外部批量及依赖外部频率
     * @param dataDate -- 数据日期
     */
    public Map<String, String> checkErrorInfo(String dataDate) throws java.lang.Throwable {
        // Delegates both dependency checks to the service, passing the template's batch and
        // frequency; the returned map is passed back unchanged.
        return taskManagerService.checkByBatchAndFrequence(taskTemplate.getSsId(), taskTemplate.getTaskTemplateId(),
                dataDate, 
        		taskTemplate.getTaskBatch(),
                taskTemplate.getTaskFrequence());
    }
    
    /**
     * 任务自动执行
     * @param dataDate -- 数据日期
     */
    public ScheduledTaskResult runTask(String dataDate) throws java.lang.Throwable {
    	String ssId=taskTemplate.getSsId();
    	String taskTemplateId=taskTemplate.getTaskTemplateId();
    	String isInitAuto=taskTemplate.getInitAuto();
    	String etlJobIds=taskTemplate.getEtlJobId();
    	// Templates flagged Y for needReday are deployed in status REDAY; all others in INPUT.
    	String selectiveTaskStatus="Y".equals(taskTemplate.getNeedReday())?"REDAY":"INPUT";
    	// Bundles everything deployment needs, including the login user, so both paths below take
    	// the same parameters.
    	DeploryTaskParameter para= new DeploryTaskParameter(ssId,taskTemplateId,dataDate,isInitAuto,etlJobIds,selectiveTaskStatus, longinUserId);
    	boolean isSuccess = false;
        if ("Y".equals(JesConfig.getConfigValue(ssId + "." + ssId + "_" + "DEPLORY_TASK" + "_DJOB", "N"))) {
            // The parameters travel as JSON under a job named DEPLORY_TASK_ plus the subsystem id,
            // which checkRunned looks for.
            isSuccess = clusterService.issuedDjob("DEPLORY_TASK_"+ssId, dataDate, StringUtil.jsonFromObject(para));
        } else {
        	// Deploys in this process, passing a NoSysLogger as the logger.
        	isSuccess = taskManagerService.deploryTask(para, new NoSysLogger());
        }
        // The result only records success or failure, with no message.
        return new ScheduledTaskResult().setSuccess(isSuccess);
    }

    /**
     * 任务运行日志
     * @param dataDate -- 数据日期
     */
    public void wirteLogger(String dataDate,ScheduledTaskResult result) throws java.lang.Throwable {
    }

}
