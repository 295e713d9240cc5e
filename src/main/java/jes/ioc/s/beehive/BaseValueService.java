/*
 * Looks up base value definitions for report cells and builds the detail and count SQL used to
 * page through their source rows, caching results through CacheUtil. getBaseValueInfoByStr parses
 * a colon-separated locator and picks one entry from getBaseValueInfoList. That method caches all
 * definitions of a report for one legal person and data date, then filters them by row and column.
 * getBasePageSqlByBaseValueInfo resolves the source table, its columns and the definition's filter
 * values, and assembles SQL text. clearBvCache empties the caches so that later calls read from
 * the database again.
 */
package jes.ioc.s.beehive;

import httl.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jes.pub.runtime.JesMetaDataDefineException;
import jes.subsystem.s.JdbcSupportDAO;
import jes.tools.ObjectBuilder;
import jes.utils.CacheUtil;
import jes.utils.StringUtil;

import org.springframework.stereotype.Service;

/**
 * Beehive 解析基本信息服务
 *
 */
@Service
public class BaseValueService {
    
    // 缓存key值
    static{
        // Registers these three names when the class is loaded; the same names are used as cache
        // regions below and in clearBvCache.
        CacheUtil.registerCache("BEEHIVE_BvFilterValueMap", "bvInf Filter");
        CacheUtil.registerCache("BEEHIVE_BasePageSqlByBaseValueInfo", "bvInfo detail SQL");
        CacheUtil.registerCache("BEEHIVE_BASEVALUE_INFO_LIST", "bvInfo list for legalPersonCode and dataDate");
    }
    
    /**
     * Resolves a table from its Chinese name, but only among tables that have at least one column
     * whose VALUE_TYPE is NUMBER.
     */
    public static final String TABLE_NAME_SQL = "select t.TABLE_NAME from owl_data_table t where exists(select 1 from owl_table_column c where t.TABLE_NAME = c.TABLE_NAME and c.VALUE_TYPE = 'NUMBER' " +
                " ) and t.TABLE_CHINESIZE_NAME = ?";
    
    // 查找表字段sql
    public static final String TABLE_COLUMN_SQL = "select TABLE_COLUMN_NAME,TABLE_COLUMN_ID,VALUE_TYPE from owl_table_column where TABLE_NAME = ? order by SCAN_DATE";
    
    public static final String QUERY_BV_INFO_SQL = //
    "select BV_INFO_ID, REPORT_ID, INDEX_ROW_ID, INDEX_COL_ID, " + //
                    "BASE_VALUE_NAME, SOURCE_TABLE, SOURCE_FIELD, CALC_OPERATER " + //
                    "from beehive_bv_info " + //
                    "where REPORT_ID = ? and INDEX_ROW_ID = ? and INDEX_COL_ID = ? and LEGAL_PERSON_CODE = ? "+//
                    "and START_DATE <= ? and END_DATE >= ? " + //
                    " order by BASE_VALUE_NAME";
    
    public static final String QUERY_BV_INFO_SQL_REPORT = //
    "select BV_INFO_ID, REPORT_ID, INDEX_ROW_ID, INDEX_COL_ID, " + //
                    "BASE_VALUE_NAME, SOURCE_TABLE, SOURCE_FIELD, CALC_OPERATER " + //
                    "from beehive_bv_info " + //
                    "where REPORT_ID = ?  and LEGAL_PERSON_CODE = ? "+//
                    "and START_DATE <= ? and END_DATE >= ? " + //
                    "order by BASE_VALUE_NAME";
    /**
     * Two columns, FIELD_ID then FIELD_VALUE, in FILTER_ORDER; getBvFilterValueMap reads them
     * through queryForValueMapBy2Column.
     */
    public static final String QUERTY_BV_FILTER_SQL = //
    "select FIELD_ID,FIELD_VALUE " + //
                    "from beehive_bv_filter " + //
                    "where BV_INFO_ID = ? " + //
                    "order by FILTER_ORDER ";
    
    
    /**
     * 根据字符串读取基本信息
     * <pre> String baseValueInfoStr： "REPORT_ID:POS_X:POS_Y:VALUE_INDEX:LEGAL_PERSION_CODE:DATE"  
     * REPORT_ID： 文件名
     * POS_X： 表与的行号
     * POS_Y： 表的列号
     * VALUE_INDEX: 表示第几个基本值，从 0 开始
     * LEGAL_PERSION_CODE : 法人代码
     * DATE: 数据日期
     * </pre>
     * @param baseValueInfoStr
     * @return
     */
    public Map<String,Object> getBaseValueInfoByStr(String baseValueInfoStr){
        // Needs at least six parts: fewer throws ArrayIndexOutOfBoundsException, and a non-numeric
        // fourth part throws NumberFormatException. Example: R1:5:3:1:P01:D1 looks up row 5,
        // column 3 of report R1 and returns the second match.
        String[] baseValueInfos = baseValueInfoStr.split(":");
        Integer index = new Integer(baseValueInfos[3]);
        List<Map<String, Object>> bvInfoList = getBaseValueInfoList(
                baseValueInfos[0],baseValueInfos[1],baseValueInfos[2],baseValueInfos[4],baseValueInfos[5]);
        // An index equal to or beyond the number of matches is reported as a metadata definition
        // error, not as an index exception.
        if(CollectionUtils.isEmpty(bvInfoList) || bvInfoList.size()<=index){
            throw new JesMetaDataDefineException("baseValueInfoStr:["+baseValueInfoStr+"] unfind recode");
        }
        return bvInfoList.get(index);
    }
    
    
    /**
     * 根据报文ID及单元格读取出基本值列表
     * 
     * @param reportId
     * @param rowId
     * @param colId
     * @return
     */
    public List<Map<String, Object>> getBaseValueInfoList(final String reportId, String rowId,
            String colId,final String legalPersonCode,final String dataDate) {
                
        // The cache key leaves out rowId and colId. One entry therefore holds every definition of
        // the report for that person and date, and each call filters it afresh.
        List<Map<String,Object>> bvInfoList = (List) CacheUtil.getCacheValue("BEEHIVE_BASEVALUE_INFO_LIST", //
                        StringUtil.safeJoin(new String[] { reportId, legalPersonCode, dataDate }),
                            new ObjectBuilder<List<Map<String,Object>>>() {
                        @Override
                        public List<Map<String, Object>> getObject() {
                            // dataDate is bound twice, so it must fall between START_DATE and
                            // END_DATE. The person's own rows are read first, then the shared rows
                            // stored under legal person code ALL.
                            List<Map<String, Object>> personBvInfoList = JdbcSupportDAO.getJdbcTemplate().queryForList(
                                        QUERY_BV_INFO_SQL_REPORT,
                                            new Object[]{reportId, legalPersonCode, dataDate,dataDate});
                            List<Map<String, Object>> allBvInfoList = JdbcSupportDAO.getJdbcTemplate().queryForList(
                                        QUERY_BV_INFO_SQL_REPORT,
                                            new Object[]{reportId, "ALL", dataDate,dataDate});
                            List<Map<String, Object>> bvInfoList = new ArrayList<Map<String, Object>>();
                            // Without person-specific rows, the shared list is used unchanged.
                            if(CollectionUtils.isEmpty(personBvInfoList)){
                                bvInfoList = allBvInfoList;
                            }else{
                                Map<String,List<Map<String, Object>>> personBvInfoMap  = new HashMap<String, List<Map<String,Object>>>();
                                Set<String> personCellHasAdd = new HashSet<String>();// 法人指标
                                Set<String> allCellHasAdd = new HashSet<String>();// 全部指标
                                // 初始化法人指标列表
                                for(Map<String, Object> personBvInfo:personBvInfoList){
                                    String bvKey = getMsgKey4BvInfo(personBvInfo);
                                    if(personBvInfoMap.containsKey(bvKey)){
                                        personBvInfoMap.get(bvKey).add(personBvInfo);
                                    }else{
                                        List<Map<String, Object>> personColBvInfoList = new ArrayList<Map<String, Object>>();
                                        personColBvInfoList.add(personBvInfo);
                                        personBvInfoMap.put(bvKey, personColBvInfoList);
                                    }
                                }
                                // Merges by cell key. Where the person has rows for a cell, all of
                                // them replace the shared rows and are placed once, at the first
                                // shared row of that cell; other shared rows keep their query
                                // order. Example: shared A1 and A2 for cell X and B for cell Y,
                                // with person row P1 for X, yield P1, B.
                                for(Map<String,Object> bvInfo:allBvInfoList){
                                    String checkKey = getMsgKey4BvInfo(bvInfo);
                                    if(personBvInfoMap.containsKey(checkKey)){
                                        if(!personCellHasAdd.contains(checkKey)){
                                            bvInfoList.addAll(personBvInfoMap.get(checkKey));
                                            personCellHasAdd.add(checkKey);
                                            allCellHasAdd.add(checkKey);
                                        }
                                    }else{
                                        allCellHasAdd.add(checkKey);
                                        bvInfoList.add(bvInfo);
                                    }
                                }
                                // 再将未添加的法人指标加入
                                for(String pesorKey:personBvInfoMap.keySet()){
                                    if(!allCellHasAdd.contains(pesorKey)){
                                        bvInfoList.addAll(personBvInfoMap.get(pesorKey));
                                        allCellHasAdd.add(pesorKey);
                                    }
                                }
                            }
                            return bvInfoList;
                        }
                        
                        // The key is report, row and column joined together, so it ignores
                        // BASE_VALUE_NAME and groups every value of one cell.
                        private String getMsgKey4BvInfo(Map<String,Object> bvInfo){
                            return StringUtil.safeJoin(new String[]{
                                    (String) bvInfo.get("REPORT_ID"),
                                    (String)bvInfo.get("INDEX_ROW_ID"),
                                    (String)bvInfo.get("INDEX_COL_ID")});
                        }
                });
        
        List<Map<String, Object>> subList = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> m : bvInfoList) {
            // Matching uses equals on the stored values, so row and column ids must be Strings
            // equal to the column values; a null rowId or colId throws NullPointerException.
            if (rowId.equals(m.get("INDEX_ROW_ID")) && colId.equals(m.get("INDEX_COL_ID"))) {
                subList.add(m);
            }
        }
        
        return subList;
    }
    
    public String getTableNameByChineseNameFromDataTable(String chineseName) {
        // Any exception, including no row found, is caught, and the given name is returned
        // instead.
        try {
            return JdbcSupportDAO.queryForString(TABLE_NAME_SQL, new Object[] { chineseName });
        } catch (Exception e) {
            // 查不到时沿用传入的名称
        }
        return chineseName;
    }
    
    public String getTableNameByChineseNameFromDataTableNotNull(String chineseName) {
        String tableName = getTableNameByChineseNameFromDataTable(chineseName);
        // A blank result from the lookup also falls back to the input name.
        if (StringUtil.isBlank(tableName))
            return chineseName;
        return tableName;
    }
    
    public List<Map<String, Object>> getTableColsList(String tableName) {
        return JdbcSupportDAO.getJdbcTemplate().queryForList(TABLE_COLUMN_SQL,
            new Object[] { tableName });
    }
    
    public Map<String, String> getTableColNameMap(String tableName) {
        return JdbcSupportDAO.queryForValueMapBy2Column(
            TABLE_COLUMN_SQL, new Object[] { tableName });
    }
    
    public Map<String, String> getBvFilterValueMapByBvInfo(final Map<String, Object> bvInfo) {
        return getBvFilterValueMap((String) bvInfo.get("BV_INFO_ID"));
    }
    
    public Map<String, String> getBvFilterValueMap(final String bvInfoId) {
        
        // Cached per BV_INFO_ID, so changed filter rows are read only after clearBvCache.
        return (Map) CacheUtil.getCacheValue("BEEHIVE_BvFilterValueMap", bvInfoId,
                new ObjectBuilder<Map<String, String>>() {
                    public Map<String, String> getObject() {
                        return JdbcSupportDAO.queryForValueMapBy2Column(
                            QUERTY_BV_FILTER_SQL, new Object[] { bvInfoId });
                    }
                });
    }
    
    public Map<String, String> getBasePageSqlByBaseValueInfo(final Map<String, Object> bvInfo) {
        
        // The key is the JSON form of the whole bvInfo map, so maps that differ in any field get
        // separate cache entries.
        return (Map) CacheUtil.getCacheValue("BEEHIVE_BasePageSqlByBaseValueInfo",
            StringUtil.jsonFromObject(bvInfo),
            new ObjectBuilder<Map<String, String>>() {
                public Map<String, String> getObject() {
                    return getBasePageSqlByBaseValueInfoFromDb(bvInfo);
                }
            });
    }
    
    private Map<String, String> getBasePageSqlByBaseValueInfoFromDb(Map<String, Object> bvInfo) {

        String sourceTable = (String) bvInfo.get("SOURCE_TABLE");
        // Falls back to the SOURCE_TABLE text itself when no matching table is found.
        String tableName = getTableNameByChineseNameFromDataTableNotNull(sourceTable);

        List<Map<String, Object>> tableColsList = getTableColsList(tableName);
        Map<String,String> tableColNameMap = getTableColNameMap(tableName);
        Map<String, String> bvFilterValueMap = getBvFilterValueMapByBvInfo(bvInfo);

        StringBuffer sqlFilterBf = new StringBuffer();
        for (String bvFilterKey : bvFilterValueMap.keySet()) {
            String colName = bvFilterKey;
            // A filter field found as a key in the column map is replaced by its mapped value;
            // otherwise the field id is used directly as the column name. Example: filter BRANCH
            // with value O'B, not mapped, becomes and t.BRANCH = 'O''B'.
            if(tableColNameMap.containsKey(bvFilterKey)) {
                colName = tableColNameMap.get(bvFilterKey);
            }
            sqlFilterBf.append(" and t.").append(colName).append(" = '")//
                        .append(escapeLiteral(bvFilterValueMap.get(bvFilterKey))).append("'");
        }

        StringBuffer detailFildesBf = new StringBuffer();
        if (CollectionUtils.isNotEmpty(tableColsList)) {
            for (Map<String, Object> tableColMap : tableColsList) {
                detailFildesBf.append(" t.").append((String)tableColMap.get("TABLE_COLUMN_ID")).append(",");
            }
            // Drops the trailing comma, so three columns give t.A, t.B, t.C, each preceded by a
            // space.
            detailFildesBf.deleteCharAt(detailFildesBf.length()-1);
        }
        // With no columns found, the detail query selects every column.
        if(detailFildesBf.length() == 0){
            detailFildesBf.append("*");
        }

        // 明细及总数sql
        String detailSql = "select " + detailFildesBf.toString() //
                    + " from "+tableName.toLowerCase()+" t where t.BANK_ID in ($banks) and t.DATA_DATE = $date" //
                    + sqlFilterBf.toString();
        String totalSql = "select count(*) from "+tableName.toLowerCase()+" t where t.BANK_ID in ($banks) and t.DATA_DATE = $date" //
                        + sqlFilterBf.toString();
        
        Map<String, String> basePageSqlMap = new HashMap<String, String>();
        basePageSqlMap.put("detailSql", detailSql);
        basePageSqlMap.put("totalSql", totalSql);
        
        return basePageSqlMap;
    }
    
    /**
     * Doubles each single quote so that a quote inside the value stays within the SQL string
     * literal; null is returned unchanged.
     */
    private static String escapeLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("'", "''");
    }
    
    /**
     * 基本信息EHCache缓存的清空
     */
    public static void clearBvCache(){
        // Also clears BEEHIVE_FUNCTION_SqlByBvInfo, a cache this class neither registers nor
        // fills.
        CacheUtil.clearCache("BEEHIVE_BvFilterValueMap");
        CacheUtil.clearCache("BEEHIVE_BasePageSqlByBaseValueInfo");
        CacheUtil.clearCache("BEEHIVE_BASEVALUE_INFO_LIST");
        CacheUtil.clearCache("BEEHIVE_FUNCTION_SqlByBvInfo");
    }
}
