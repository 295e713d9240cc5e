/*
 * MyBatis mapper for beehive_cell_locker, which stores an EDIT_FLAG per report cell, identified by
 * report, row, column, data date and bank. A caller can look up one cell with
 * queryExsistsCellLocker and then insert it or change its flag with updateEditFlag.
 * queryEditCellLockers lists the cells of one report, date and bank whose flag is 'Y'.
 * insertSelective carries no SQL annotation and is resolved by method id.
 */
package jes.ioc.dao.beehive;

import java.util.List;

import jes.beehive.entity.design.CellLocker;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface CellLockerMapper {
    /**
     * Adds a row without checking for an existing row with the same five keys.
     */
    @Insert({
        "insert into beehive_cell_locker (REPORT_ID, ROW_ID, ",
        "COL_ID, DATA_DATE, ",
        "BANK_ID, EDIT_FLAG)",
        "values (#{reportId,jdbcType=VARCHAR}, #{rowId,jdbcType=VARCHAR}, ",
        "#{colId,jdbcType=VARCHAR}, #{dataDate,jdbcType=VARCHAR}, ",
        "#{bankId,jdbcType=VARCHAR}, #{editFlag,jdbcType=VARCHAR})"
    })
    int insert(CellLocker record);

    int insertSelective(CellLocker record);
    
    /**
     * Filters on the literal 'Y', so rows with any other flag value, or a null flag, are excluded.
     */
    @Select({
        "select",
        "REPORT_ID, ROW_ID, COL_ID, DATA_DATE, BANK_ID, EDIT_FLAG",
        "from beehive_cell_locker",
        "where EDIT_FLAG='Y' and REPORT_ID = #{reportId,jdbcType=VARCHAR}",
        "and DATA_DATE = #{dataDate,jdbcType=VARCHAR}",
        "and BANK_ID = #{bankId,jdbcType=VARCHAR}"
    })
    @ResultMap("BaseResultMap")
    public List<CellLocker> queryEditCellLockers(@Param("reportId")String reportId,@Param("dataDate")String dataDate,@Param("bankId")String bankId);
    
    /**
     * Matches on all five key columns taken from the passed record; MyBatis returns null when
     * nothing matches and throws when more than one row does.
     */
    @Select({
        "select",
        "REPORT_ID, ROW_ID, COL_ID, DATA_DATE, BANK_ID, EDIT_FLAG",
        "from beehive_cell_locker",
        "where REPORT_ID = #{reportId,jdbcType=VARCHAR}",
        "and DATA_DATE = #{dataDate,jdbcType=VARCHAR}",
        "and BANK_ID = #{bankId,jdbcType=VARCHAR} and ROW_ID = #{rowId,jdbcType=VARCHAR} and  COL_ID = #{colId,jdbcType=VARCHAR}"
    })
    @ResultMap("BaseResultMap")
    public CellLocker queryExsistsCellLocker(CellLocker cellLocker);
    
    
    /**
     * Changes only EDIT_FLAG, in every row matching the five keys, and returns 0 when the cell has
     * no row yet.
     */
    @Update({
    	 "update beehive_cell_locker set EDIT_FLAG=#{editFlag,jdbcType=VARCHAR} where REPORT_ID = #{reportId,jdbcType=VARCHAR}",
         "and DATA_DATE = #{dataDate,jdbcType=VARCHAR}",
         "and BANK_ID = #{bankId,jdbcType=VARCHAR}",
         "and ROW_ID = #{rowId,jdbcType=VARCHAR} and COL_ID = #{colId,jdbcType=VARCHAR}",
    })
    public int updateEditFlag(CellLocker cellLocker);
	
}
