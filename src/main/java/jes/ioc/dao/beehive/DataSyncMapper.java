/*
 * Reads cell synchronisation data into SyncCell objects and records which cells a user has marked
 * for special attention. Each of the two listing queries has a count query taking the same map,
 * and SQL built by SqlProvider methods serves both the lists and the counts. The lists take
 * RowBounds to select a page. Their result columns are mapped to SyncCell properties by the
 * explicit mappings below. A mark is added by inserting a row into beehive_cell_attention (report,
 * row, column, user and caliber) and removed through a delete also built by SqlProvider.
 */
package jes.ioc.dao.beehive;

import java.util.List;
import java.util.Map;

import jes.beehive.entity.SyncCell;

import org.apache.ibatis.annotations.DeleteProvider;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.type.JdbcType;

public interface DataSyncMapper {
    
    /**
     * Returns the number of rows the configuration listing would produce for the same map, before
     * paging.
     */
    @SelectProvider(type=SqlProvider.class, method="getDataSyncConfigCount")
    public int getDataSyncConfigCount(Map<String, String> map);
    
    /**
     * Each listed upper-case column is read as VARCHAR into the named String property of SyncCell.
     * A column that the provider's SQL does not return leaves its property unset.
     */
    @Results({
	// The property values must match SyncCell's property names exactly. Renaming a SyncCell
	// property means editing it here and in the identical mapping on getDataSyncList.
	@Result(property = "reportId", column = "REPORT_ID", javaType = String.class, jdbcType = JdbcType.VARCHAR),
	@Result(property = "reportName", column = "REPORT_NAME", javaType = String.class, jdbcType = JdbcType.VARCHAR),
	@Result(property = "rowId", column = "ROW_ID", javaType = String.class, jdbcType = JdbcType.VARCHAR),
	@Result(property = "rowName", column = "ROW_NAME", javaType = String.class, jdbcType = JdbcType.VARCHAR),
	@Result(property = "colId", column = "COL_ID", javaType = String.class, jdbcType = JdbcType.VARCHAR),
	@Result(property = "colName", column = "COL_NAME", javaType = String.class, jdbcType = JdbcType.VARCHAR),
	@Result(property = "colName", column = "COL_NAME", javaType = String.class, jdbcType = JdbcType.VARCHAR),
	@Result(property = "bankId", column = "BANK_ID", javaType = String.class, jdbcType = JdbcType.VARCHAR),
	@Result(property = "dataDate", column = "DATA_DATE", javaType = String.class, jdbcType = JdbcType.VARCHAR),
	@Result(property = "caliberId", column = "CALIBER_ID", javaType = String.class, jdbcType = JdbcType.VARCHAR),
	@Result(property = "cellRowId", column = "CELL_ROW_ID", javaType = String.class, jdbcType = JdbcType.VARCHAR)
    })
    @SelectProvider(type=SqlProvider.class, method="getDataSyncConfigList")
    public List<SyncCell> getDataSyncConfigList(Map<String, String> map,RowBounds rb);
    
    /**
     * The total for getDataSyncList, computed from the same map without RowBounds.
     */
    @SelectProvider(type=SqlProvider.class, method="getDataSyncCount")
    public int getDataSyncCount(Map<String, String> map);
    
    /**
     * Annotation result mappings belong to their own method, so this block repeats the one on
     * getDataSyncConfigList. A column added to one must be added to the other by hand.
     */
    @Results({
	@Result(property = "reportId", column = "REPORT_ID", javaType = String.class, jdbcType = JdbcType.VARCHAR),
	@Result(property = "reportName", column = "REPORT_NAME", javaType = String.class, jdbcType = JdbcType.VARCHAR),
	@Result(property = "rowId", column = "ROW_ID", javaType = String.class, jdbcType = JdbcType.VARCHAR),
	@Result(property = "rowName", column = "ROW_NAME", javaType = String.class, jdbcType = JdbcType.VARCHAR),
	@Result(property = "colId", column = "COL_ID", javaType = String.class, jdbcType = JdbcType.VARCHAR),
	@Result(property = "colName", column = "COL_NAME", javaType = String.class, jdbcType = JdbcType.VARCHAR),
	@Result(property = "colName", column = "COL_NAME", javaType = String.class, jdbcType = JdbcType.VARCHAR),
	@Result(property = "bankId", column = "BANK_ID", javaType = String.class, jdbcType = JdbcType.VARCHAR),
	@Result(property = "dataDate", column = "DATA_DATE", javaType = String.class, jdbcType = JdbcType.VARCHAR),
	@Result(property = "caliberId", column = "CALIBER_ID", javaType = String.class, jdbcType = JdbcType.VARCHAR),
	@Result(property = "cellRowId", column = "CELL_ROW_ID", javaType = String.class, jdbcType = JdbcType.VARCHAR)
    })
    @SelectProvider(type=SqlProvider.class, method="getDataSyncList")
    public List<SyncCell> getDataSyncList(Map<String, String> map,RowBounds rb);
    
    /**
     * 取消特别关注
     * @param syncCell
     */
    @DeleteProvider(type=SqlProvider.class, method="deleteCellAttention")
    public void deleteCellAttention(SyncCell syncCell);
    
    /**
     * 特别关注
     * @param syncCell
     */
    @Insert("INSERT INTO beehive_cell_attention(REPORT_ID,ROW_ID,COL_ID,USER_ID,CALIBER_ID) " + 
            "\tVALUES(#{reportId, jdbcType=VARCHAR}, #{rowId,jdbcType=VARCHAR}, #{colId,jdbcType=VARCHAR}, " + 
            "\t#{userId,jdbcType=VARCHAR},#{caliberId,jdbcType=VARCHAR})")
    public void insertCellAttention(SyncCell syncCell);

}
