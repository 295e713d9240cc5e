/*
 * Returns batch run rows for one subsystem and date, limited to the task frequencies whose period
 * falls on that date. getFreqByDate writes the frequency filter into params, so it must run before
 * the mapper query. Rows with an empty BATCH_STATUS are dropped before the list is returned.
 */
package jes.ioc.s.beehive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jes.ioc.dao.beehive.BatchInfoMapper;
import jes.tools.frequence.Frequence;
import jes.beehive.tools.FrequenceModel;
import jes.tools.frequence.FrequenceType;
import jes.utils.StringUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BatchRunService {

    @Autowired
    private BatchInfoMapper batchInfoMapper;

    /**
     * 执行结果
     * @param params
     * @return
     */
    public List<Map<String, Object>> getBatchList(Map<String, String> params) {
        // 获取频度
        getFreqByDate(params);
        List<Map<String, Object>> list = batchInfoMapper.getBatchList(params);
        List<Map<String, Object>> tempList = new ArrayList<Map<String, Object>>();
        for(Map<String, Object> map : list) {
            if (StringUtil.isEmpty(map.get("BATCH_STATUS"))) {
                tempList.add(map);
            }
        }
        // removeAll compares maps with equals, so any row whose content equals a dropped row is
        // removed too.
        list.removeAll(tempList);
        return list;
    }

    /**
     * 根据系统和选择日期获取频度
     * @param params
     */
    private void getFreqByDate(Map<String, String> params) {
        StringBuffer frequeces = new StringBuffer();
        String dataDate = params.get("dataDate");
        // The keys read here are the caller's filter names; dataDate must be present or equals
        // below throws.
        String ssId = params.get("f.tt.ssId:eq");
        List<Map<String, String>> freqs = FrequenceModel.getFreqs(ssId);
        for (Map<String, String> freq : freqs) {
            Frequence frequence = Frequence.getInstance(dataDate, FrequenceType.getTypeByString(freq.get("id")));
            // A frequency is kept when its period, built from dataDate, reports dataDate itself as
            // its data date. Example: matching ids a and b build ",a,b", and substring(1) gives
            // "a,b"; with no match the filter is "".
            if (dataDate.equals(frequence.getDataDate())) {
                frequeces.append("," + freq.get("id"));
            }
        }
        params.put("f.tt.TASK_FREQUENCE:in", frequeces.length() > 0 ? frequeces.substring(1) : "");
    }

}
