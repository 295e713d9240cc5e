/*
 * Runs read-only queries on data_km_data, data_zb_data and a table chosen at run time, returning
 * each row as a map keyed by column label. Unlike the other beehive mappers, it inherits no other
 * interface.
 */
package jes.ioc.dao.beehive;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;

public interface ZbDataMapper{
    /**
     * #{0}, #{1} and #{2} bind by argument position, so callers must pass dataDate, bankId and
     * currId in that order.
     */
    @Select("SELECT BANK_ID, DATA_DATE, CURR_ID, KM, JFYE, JFFSE, DFYE, DFFSE, JC, DC, KMYE, V1, V2, V3 FROM data_km_data WHERE DATA_DATE=#{0,jdbcType=VARCHAR} AND BANK_ID=#{1,jdbcType=VARCHAR} AND CURR_ID=#{2,jdbcType=VARCHAR}  ")
    List<Map<String, Object>> selectKmData(String dataDate, String bankId, String currId);
    @Select("SELECT OBJECT_ID, DATA_DATE, INDEX_ID,  V0, V1, V2, V3, V4, V5, V6, V7, V8, V9 FROM data_zb_data WHERE DATA_DATE=#{0,jdbcType=VARCHAR} AND OBJECT_ID=#{1,jdbcType=VARCHAR} AND INDEX_ID=#{2,jdbcType=VARCHAR}  ")
    List<Map<String, Object>> selectZbData(String dataDate, String objectId, String indexId);
    /**
     * SQL text is built at call time by SqlProvider.selectZbDataByTableName from the params map,
     * so the statement can differ on each call.
     */
    @SelectProvider(type = SqlProvider.class, method = "selectZbDataByTableName")
    List<Map<String, Object>> selectZbDataByTableName(Map<String, String> params);

}
