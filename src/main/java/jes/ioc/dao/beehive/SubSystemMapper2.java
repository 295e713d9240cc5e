/*
 * Maps rows of jes_sub_system to SubSystem objects through MyBatis. The SQL in the annotations
 * lists rows, reads one row, inserts a row, deletes a row and rewrites a whole row, with SS_ID as
 * the key. Reads map columns to properties through the result map with id BaseResultMap, so the
 * queries only choose columns and rows. The two selective methods carry no SQL annotation. MyBatis
 * therefore has to find a statement with the same method name in this mapper's namespace when they
 * are called, or it throws a binding exception.
 */
package jes.ioc.dao.beehive;

import java.util.List;

import jes.beehive.entity.SubSystem;
import jes.ioc.daoX.beehive.SubSystemMapperDao2;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface SubSystemMapper2 extends SubSystemMapperDao2 {

	/**
	 * Returns every row, sorted ascending by SS_ORDER. An empty table yields an empty list.
	 */
	@Select("select * from jes_sub_system order by SS_ORDER")
	@ResultMap("BaseResultMap")
    List<SubSystem> getAll();



    /**
     * Returns the number of rows removed, which is 0 when no row has that SS_ID.
     */
    @Delete({
        "delete from jes_sub_system",
        "where SS_ID = #{ssId,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(String ssId);

    /**
     * Writes all 19 columns from the record. A null property is stored as NULL, and the jdbcType
     * on each placeholder is what lets MyBatis bind those nulls. SS_ORDER is bound as DECIMAL and
     * every other value as VARCHAR.
     */
    @Insert({
        "insert into jes_sub_system (SS_ID, SS_NAME, ",
        "SS_INNER_URL, SS_OUTER_URL, ",
        "SS_ICON, SS_MENU_VISIBLE, ",
        "SS_RUNNING_STATE, SS_TEST_URI, ",
        "SS_DEAFULT_PAGE, SS_ADMIN1, ",
        "SS_ADMIN2, SS_ADMIN3, ",
        "SS_SUBJECT, SS_EXT, ",
        "SS_DESC, SS_ORDER, ",
        "SS_URL_EXT, SS_SHOW_TYPE, ",
        "SS_DATASOURCE_ID)",
        "values (#{ssId,jdbcType=VARCHAR}, #{ssName,jdbcType=VARCHAR}, ",
        "#{ssInnerUrl,jdbcType=VARCHAR}, #{ssOuterUrl,jdbcType=VARCHAR}, ",
        "#{ssIcon,jdbcType=VARCHAR}, #{ssMenuVisible,jdbcType=VARCHAR}, ",
        "#{ssRunningState,jdbcType=VARCHAR}, #{ssTestUri,jdbcType=VARCHAR}, ",
        "#{ssDeafultPage,jdbcType=VARCHAR}, #{ssAdmin1,jdbcType=VARCHAR}, ",
        "#{ssAdmin2,jdbcType=VARCHAR}, #{ssAdmin3,jdbcType=VARCHAR}, ",
        "#{ssSubject,jdbcType=VARCHAR}, #{ssExt,jdbcType=VARCHAR}, ",
        "#{ssDesc,jdbcType=VARCHAR}, #{ssOrder,jdbcType=DECIMAL}, ",
        "#{ssUrlExt,jdbcType=VARCHAR}, #{ssShowType,jdbcType=VARCHAR}, ",
        "#{ssDatasourceId,jdbcType=VARCHAR})"
    })
    int insert(SubSystem record);

    /**
     * Has no SQL annotation, so MyBatis resolves it by method name within this mapper's namespace.
     */
    int insertSelective(SubSystem record);

    /**
     * Names the columns explicitly. Returns null when no row has the given SS_ID.
     */
    @Select({
        "select",
        "SS_ID, SS_NAME, SS_INNER_URL, SS_OUTER_URL, SS_ICON, SS_MENU_VISIBLE, SS_RUNNING_STATE, ",
        "SS_TEST_URI, SS_DEAFULT_PAGE, SS_ADMIN1, SS_ADMIN2, SS_ADMIN3, SS_SUBJECT, SS_EXT, ",
        "SS_DESC, SS_ORDER, SS_URL_EXT, SS_SHOW_TYPE, SS_DATASOURCE_ID",
        "from jes_sub_system",
        "where SS_ID = #{ssId,jdbcType=VARCHAR}"
    })
    @ResultMap("BaseResultMap")
    SubSystem selectByPrimaryKey(String ssId);

    /**
     * Has no SQL annotation, so it is bound by method name like insertSelective.
     */
    int updateByPrimaryKeySelective(SubSystem record);

    /**
     * Overwrites every non-key column, so a null property clears that column. Only SS_ID selects
     * the row, and SS_ID itself is never changed. Returns the affected row count, which is 0 when
     * the id is absent.
     */
    @Update({
        "update jes_sub_system",
        "set SS_NAME = #{ssName,jdbcType=VARCHAR},",
          "SS_INNER_URL = #{ssInnerUrl,jdbcType=VARCHAR},",
          "SS_OUTER_URL = #{ssOuterUrl,jdbcType=VARCHAR},",
          "SS_ICON = #{ssIcon,jdbcType=VARCHAR},",
          "SS_MENU_VISIBLE = #{ssMenuVisible,jdbcType=VARCHAR},",
          "SS_RUNNING_STATE = #{ssRunningState,jdbcType=VARCHAR},",
          "SS_TEST_URI = #{ssTestUri,jdbcType=VARCHAR},",
          "SS_DEAFULT_PAGE = #{ssDeafultPage,jdbcType=VARCHAR},",
          "SS_ADMIN1 = #{ssAdmin1,jdbcType=VARCHAR},",
          "SS_ADMIN2 = #{ssAdmin2,jdbcType=VARCHAR},",
          "SS_ADMIN3 = #{ssAdmin3,jdbcType=VARCHAR},",
          "SS_SUBJECT = #{ssSubject,jdbcType=VARCHAR},",
          "SS_EXT = #{ssExt,jdbcType=VARCHAR},",
          "SS_DESC = #{ssDesc,jdbcType=VARCHAR},",
          "SS_ORDER = #{ssOrder,jdbcType=DECIMAL},",
          "SS_URL_EXT = #{ssUrlExt,jdbcType=VARCHAR},",
          "SS_SHOW_TYPE = #{ssShowType,jdbcType=VARCHAR},",
          "SS_DATASOURCE_ID = #{ssDatasourceId,jdbcType=VARCHAR}",
        "where SS_ID = #{ssId,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(SubSystem record);
}
