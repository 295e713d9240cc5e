/*
 * Stores memo entries, each identified by SUB_KEY, THE_TIME_STAMP and USER_ID, holding memo text,
 * an optional file name and the file bytes as a BLOB. A cell's flag row in beehive_fill_memo_flag
 * supplies the SUB_KEY, and selectByMemoFlagKey follows that link to list a cell's entries. Some
 * reads and updates include the BLOB and some leave it out, so a caller picks the variant by
 * whether file content has to be loaded or replaced.
 */
package jes.ioc.dao.beehive;

import java.util.List;

import jes.beehive.entity.FillMemoFlagKey;
import jes.beehive.entity.FillMemoList;
import jes.beehive.entity.FillMemoListKey;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface FillMemoListMapper {
    /**
     * Deletes a single entry. Other entries under the same SUB_KEY stay in place.
     */
    @Delete({
        "delete from beehive_fill_memo_list",
        "where SUB_KEY = #{subKey,jdbcType=VARCHAR}",
          "and THE_TIME_STAMP = #{theTimeStamp,jdbcType=VARCHAR}",
          "and USER_ID = #{userId,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(FillMemoListKey key);

    /**
     * theFile is bound as BLOB and written in the same statement as the text columns.
     */
    @Insert({
        "insert into beehive_fill_memo_list (SUB_KEY, THE_TIME_STAMP, ",
        "USER_ID, THE_MEMO, ",
        "FILE_NAME,THE_FILE)",
        "values (#{subKey,jdbcType=VARCHAR}, #{theTimeStamp,jdbcType=VARCHAR}, ",
        "#{userId,jdbcType=VARCHAR}, #{theMemo,jdbcType=VARCHAR},#{fileName,jdbcType=VARCHAR}, ",
        "#{theFile,jdbcType=BLOB})"
    })
    int insert(FillMemoList record);

    /**
     * No annotation is present, so this needs a matching statement in mapper XML.
     */
    int insertSelective(FillMemoList record);

    /**
     * ResultMapWithBLOBs, defined outside this interface, maps THE_FILE as well, so this read
     * loads the file bytes.
     */
    @ResultMap("ResultMapWithBLOBs")
    @Select({
        "select",
        "SUB_KEY, THE_TIME_STAMP, USER_ID, THE_MEMO, THE_FILE,FILE_NAME",
        "from beehive_fill_memo_list",
        "where SUB_KEY = #{subKey,jdbcType=VARCHAR}",
          "and THE_TIME_STAMP = #{theTimeStamp,jdbcType=VARCHAR}",
          "and USER_ID = #{userId,jdbcType=VARCHAR}"
    })
    FillMemoList selectByPrimaryKey(FillMemoListKey key);

    int updateByPrimaryKeySelective(FillMemoList record);

    /**
     * Rewrites THE_FILE as well as memo and file name. Use it when the attachment itself changes.
     */
    @Update({
        "update beehive_fill_memo_list",
        "set THE_MEMO = #{theMemo,jdbcType=VARCHAR},",
        "FILE_NAME = #{fileName,jdbcType=VARCHAR},",   
          "THE_FILE = #{theFile,jdbcType=BLOB}",
          "where SUB_KEY = #{subKey,jdbcType=VARCHAR}",
          "and THE_TIME_STAMP = #{theTimeStamp,jdbcType=VARCHAR}",
          "and USER_ID = #{userId,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKeyWithBLOBs(FillMemoList record);

    /**
     * Leaves THE_FILE as stored while overwriting FILE_NAME. A record carrying a new file name
     * without its bytes would leave the name and the content out of step.
     */
    @Update({
        "update beehive_fill_memo_list",
        "set THE_MEMO = #{theMemo,jdbcType=VARCHAR},",
        "FILE_NAME = #{fileName,jdbcType=VARCHAR}",
          "where SUB_KEY = #{subKey,jdbcType=VARCHAR}",
          "and THE_TIME_STAMP = #{theTimeStamp,jdbcType=VARCHAR}",
          "and USER_ID = #{userId,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(FillMemoList record);
    
    /**
     * THE_FILE is not selected, so listing a cell's memos loads no attachment bytes. The inner
     * join returns an empty list when the cell has no flag or its SUB_KEY has no entries.
     */
    @ResultMap("BaseResultMap")
    @Select({
        "select",          
        "l.SUB_KEY, l.THE_TIME_STAMP, l.USER_ID, l.THE_MEMO,l.FILE_NAME",
         "from beehive_fill_memo_flag f",
        "inner join beehive_fill_memo_list l on l.sub_key=f.sub_key",
        "where f.REPORT_ID = #{reportId,jdbcType=VARCHAR}",
          "and f.BANK_ID = #{bankId,jdbcType=VARCHAR}",
          "and f.DATA_DATE = #{dataDate,jdbcType=VARCHAR}",
          "and f.ROW_ID = #{rowId,jdbcType=VARCHAR}",
          "and f.COL_ID = #{colId,jdbcType=VARCHAR}",
          "and f.FOR_WHAT = #{forWhat,jdbcType=VARCHAR}"
    })
    List<FillMemoList> selectByMemoFlagKey(FillMemoFlagKey key);
    
    /**
     * Only record.subKey is read. No ORDER BY is given, so entries come back in whatever order the
     * database returns them.
     */
    @ResultMap("BaseResultMap")
    @Select({
    	"select",
        "SUB_KEY, THE_TIME_STAMP, USER_ID, THE_MEMO, THE_FILE,FILE_NAME",
        "from beehive_fill_memo_list",
        "where SUB_KEY = #{subKey,jdbcType=VARCHAR}"
    })
    List<FillMemoList> selectByMemoListKey(FillMemoList record);
    
    /**
     * Yields 0 when no memo entry remains under the sub key.
     */
    @Select({
	"select count(1)",
	"from beehive_fill_memo_list",
	"where SUB_KEY = #{0,jdbcType=VARCHAR}"
    })
    int selectCountBySubKey(String subKey);
}
