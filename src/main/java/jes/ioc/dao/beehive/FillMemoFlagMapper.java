/*
 * Manages the flag rows that tie one report cell (report, bank, data date, row, column) and a
 * purpose (FOR_WHAT) to a SUB_KEY. That key groups the memo entries stored in
 * beehive_fill_memo_list. A flag is written first, its SUB_KEY is then used to find or remove
 * entries, and updateByPrimaryKey can repoint a cell to another key.
 */
package jes.ioc.dao.beehive;

import java.util.List;
import java.util.Map;

import jes.beehive.entity.FillMemoFlag;
import jes.beehive.entity.FillMemoFlagKey;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.Update;

/**
 * insertSelective and updateByPrimaryKeySelective carry no annotation, so calling them needs a
 * mapper XML statement with the same id, or MyBatis fails with a binding error.
 */
public interface FillMemoFlagMapper {
    /**
     * All six key columns must match. A FillMemoFlagKey with any null field matches nothing,
     * because "= NULL" is never true.
     */
    @Delete({
        "delete from beehive_fill_memo_flag",
        "where REPORT_ID = #{reportId,jdbcType=VARCHAR}",
          "and BANK_ID = #{bankId,jdbcType=VARCHAR}",
          "and DATA_DATE = #{dataDate,jdbcType=VARCHAR}",
          "and ROW_ID = #{rowId,jdbcType=VARCHAR}",
          "and COL_ID = #{colId,jdbcType=VARCHAR}",
          "and FOR_WHAT = #{forWhat,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(FillMemoFlagKey key);

    /**
     * Removes every flag that shares the sub key, which can cover several cells or purposes.
     */
    @Delete({
        "delete from beehive_fill_memo_flag",
        "where SUB_KEY = #{0,jdbcType=VARCHAR}"
    })
    int deleteBySubKey(String subKey);

    @Insert({
        "insert into beehive_fill_memo_flag (REPORT_ID, BANK_ID, ",
        "DATA_DATE, ROW_ID, ",
        "COL_ID, FOR_WHAT, ",
        "SUB_KEY)",
        "values (#{reportId,jdbcType=VARCHAR}, #{bankId,jdbcType=VARCHAR}, ",
        "#{dataDate,jdbcType=VARCHAR}, #{rowId,jdbcType=VARCHAR}, ",
        "#{colId,jdbcType=VARCHAR}, #{forWhat,jdbcType=VARCHAR}, ",
        "#{subKey,jdbcType=VARCHAR})"
    })
    int insert(FillMemoFlag record);

    int insertSelective(FillMemoFlag record);

    /**
     * BaseResultMap is not declared in this interface and must come from mapper XML. The result is
     * null when no flag matches.
     */
    @ResultMap("BaseResultMap")
    @Select({
        "select",
        "REPORT_ID, BANK_ID, DATA_DATE, ROW_ID, COL_ID, FOR_WHAT, SUB_KEY",
        "from beehive_fill_memo_flag",
        "where REPORT_ID = #{reportId,jdbcType=VARCHAR}",
          "and BANK_ID = #{bankId,jdbcType=VARCHAR}",
          "and DATA_DATE = #{dataDate,jdbcType=VARCHAR}",
          "and ROW_ID = #{rowId,jdbcType=VARCHAR}",
          "and COL_ID = #{colId,jdbcType=VARCHAR}",
          "and FOR_WHAT = #{forWhat,jdbcType=VARCHAR}"
    })
    FillMemoFlag selectByPrimaryKey(FillMemoFlagKey key);

    int updateByPrimaryKeySelective(FillMemoFlag record);

    /**
     * Only SUB_KEY is rewritten, since the other six columns form the key that identifies the row.
     */
    @Update({
        "update beehive_fill_memo_flag",
        "set SUB_KEY = #{subKey,jdbcType=VARCHAR}",
          "where REPORT_ID = #{reportId,jdbcType=VARCHAR}",
          "and BANK_ID = #{bankId,jdbcType=VARCHAR}",
          "and DATA_DATE = #{dataDate,jdbcType=VARCHAR}",
          "and ROW_ID = #{rowId,jdbcType=VARCHAR}",
          "and COL_ID = #{colId,jdbcType=VARCHAR}",
          "and FOR_WHAT = #{forWhat,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(FillMemoFlag record);
    
    /**
     * The SQL comes from SqlProvider.selectByMemoFlagKey and the rows are mapped with the same
     * BaseResultMap.
     */
    @SelectProvider(type=SqlProvider.class,method = "selectByMemoFlagKey")
    @ResultMap("BaseResultMap")
    List<FillMemoFlag> selectByMemoFlagKey(Map<String, String> map);
}
