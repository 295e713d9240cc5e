/*
 * Service over two MyBatis mappers for batch run records and their error rows. It offers paged
 * lists, counts, single lookup and deletion. Each method is a single mapper call, except deletion,
 * which can touch both tables.
 */
package jes.ioc.s.beehive;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.BatchErr;
import jes.beehive.entity.BatchInfo;
import jes.ioc.dao.beehive.BatchErrMapper;
import jes.ioc.dao.beehive.BatchInfoMapper;

import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BatchInfoService {

    @Autowired
    private BatchInfoMapper batchInfoMapper;

    @Autowired
    private BatchErrMapper  batchErrMapper;

    /**
     * @param pageIndex
     * @param pageSize
     * @param conditionMap
     * @return
     */
    public List<BatchInfo> getBatchInfos(int pageIndex, int pageSize, Map<String, String> conditionMap) {
        // MyBatis RowBounds takes an offset and a limit, so pageIndex is a row offset: 20 with
        // pageSize 10 skips 20 rows and returns up to 10.
        return batchInfoMapper.getBatchInfos(new RowBounds(pageIndex, pageSize), conditionMap);
    }

    /**
     * @param conditionMap
     * @return
     */
    public int getBatchInfoCount(Map<String, String> conditionMap) {
        return batchInfoMapper.getBatchInfoCount(conditionMap);
    }

    /**
     * 根据批次id查询批次下的错误信息
     * @param pageIndex
     * @param pageSize
     * @param batchId
     * @return
     */
    public List<BatchErr> getBatchErrs(int pageIndex, int pageSize, String batchId) {
        // Same offset-and-limit paging as getBatchInfos.
        return batchErrMapper.getBatchErrsByBatchId(new RowBounds(pageIndex, pageSize), batchId);
    }

    /**
     * 删除批处理信息，key1时同时删除批处理错误信息
     * @param delKey
     * @param ssId
     * @param dataDate
     * @return
     */
    public int delBatchInfo(String delKey, String ssId, String dataDate) {
        // With key1 the error rows for ssId and dataDate are deleted and key and param are passed
        // on. With key2 only the key is passed. Any other delKey passes only ssId.
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("ssId", ssId);
        int num = 0;
        if ("key1".equals(delKey)) {
            paramsMap.put("key", "key1");
            paramsMap.put("param", dataDate);
            num = batchErrMapper.deleteErrorInfos(ssId, dataDate);
        }
        if ("key2".equals(delKey)) {
            paramsMap.put("key", "key2");
        }
        // This overwrites num, so the returned count covers batch-info rows only and not the
        // deleted error rows.
        num = batchInfoMapper.delBatchInfo(paramsMap);
        return num;
    }

    /**
     * 按时间统计批处理数量
     * @param ssId
     * @param dataDate
     * @return
     */
    public int getBatchInfoCountByTimeOrErr(String ssId, String dataDate) {
        // This overload counts by subsystem and date; the one-argument overload counts by error
        // number.
        return batchInfoMapper.getBatchInfoCountByTime(ssId, dataDate);
    }

    /**
     * 按错误数统计批处理数量
     * @param ssId
     * @return
     */
    public int getBatchInfoCountByTimeOrErr(String ssId) {
        return batchInfoMapper.getBatchInfoCountByErrNum(ssId);
    }

    /**
     * 获取批处理错误信息数量
     * @param batchId
     * @return
     */
    public int getBatchErrsCount(String batchId) {
        return batchErrMapper.getBatchErrsByBatchIdCount(batchId);
    }

    public BatchInfo getBatchInfo(String batchId) {
        return batchInfoMapper.selectByPrimaryKey(batchId);
    }

}
