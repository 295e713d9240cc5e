/*
 * MyBatis mapper for report definitions and their design data: each report row in beehive_report
 * owns dated calibers in beehive_caliber, and each caliber owns rows, columns, cells, department
 * cells and formulas, all keyed by CALIBER_ID plus ROW_ID and COL_ID. Most statements are inline
 * annotations, the result maps are referenced by name, and several queries are built by
 * SqlProvider methods. Methods without @Param bind their arguments by position through #{0}, #{1}
 * and #{2}, so callers must keep the argument order. The copy* statements clone one caliber's
 * rows, columns, cells and formulas under a new caliber id. updateFormulaByRowId and
 * updateFormulaByColId re-key formulas after a row or column id changes. Frequency strings are
 * stripped of quotes and spaces and split on commas into an IN list, so 'M', 'Q' becomes IN (?, ?)
 * bound to M and Q.
 */
package jes.ioc.dao.beehive;

import java.util.List;
import java.util.Map;

import jes.beehive.entity.design.Caliber;
import jes.beehive.entity.design.Cell;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.DeptCell;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.QueryFormula;
import jes.beehive.entity.design.Report;
import jes.beehive.entity.design.Row;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.DeleteProvider;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.session.RowBounds;

/**
 * Annotated methods run the statement in their annotation. Insert, update and delete methods that
 * return int give the number of rows affected. Single-object selects give null when no row
 * matches, and MyBatis throws when more than one row matches.
 */
public interface ReportMapper
{
    /**
     * Removes only the beehive_report row. Calibers, rows, columns, cells and formulas tied to the
     * report are not touched by this statement. A return of 0 means no report had that id.
     */
    @Delete({ "delete from beehive_report", "where REPORT_ID = #{reportId,jdbcType=VARCHAR}" })
    int deleteByPrimaryKey(@Param("reportId") String reportId);

    /**
     * Writes every listed column from the Report's properties, nulls included, since each
     * placeholder carries a jdbcType. NEED_TOTAL_VERIFY, USING_FLAG and COUNT_DEPT are not in the
     * column list, so a new row gets the table's default for them. Queries below that filter on
     * USING_FLAG='Y' see the report only once that column holds Y.
     */
    @Insert({ "insert into beehive_report (REPORT_ID, REPORT_NAME, ",
            "SS_ID, REPORT_FREQENCE, ", "REPORT_BATCH, SYSTEM_FLAG, ",
            "BASE_UNIT, LENGTH_FLAG, ", "TOLERANCE, ANALYZE_ONLINE, ",
            "AUOT_PAGES, SAVE_TYPE, ", "BASE_REPORT, BR_PARA1, ",
            "BR_PARA2, STATUS1, ", "STATUS2, STATUS3, ",
            "STATUS4, STATUS5, ", "STATUS6, STATUS7, ",
            "STATUS8, CREATE_USER, ", "MODIFY_USER, MODIFY_TIME, ",
            "CURR_MODIFY_USER, CAN_FORCE_SUBMIT,PRECISION_NUM)",
            "values (#{reportId,jdbcType=VARCHAR}, #{reportName,jdbcType=VARCHAR}, ",
            "#{ssId,jdbcType=VARCHAR}, #{reportFreqence,jdbcType=VARCHAR}, ",
            "#{reportBatch,jdbcType=DECIMAL}, #{systemFlag,jdbcType=VARCHAR}, ",
            "#{baseUnit,jdbcType=VARCHAR}, #{lengthFlag,jdbcType=VARCHAR}, ",
            "#{tolerance,jdbcType=DECIMAL}, #{analyzeOnline,jdbcType=VARCHAR}, ",
            "#{auotPages,jdbcType=VARCHAR}, #{saveType,jdbcType=VARCHAR}, ",
            "#{baseReport,jdbcType=VARCHAR}, #{brPara1,jdbcType=VARCHAR}, ",
            "#{brPara2,jdbcType=VARCHAR}, #{status1,jdbcType=VARCHAR}, ",
            "#{status2,jdbcType=VARCHAR}, #{status3,jdbcType=VARCHAR}, ",
            "#{status4,jdbcType=VARCHAR}, #{status5,jdbcType=VARCHAR}, ",
            "#{status6,jdbcType=VARCHAR}, #{status7,jdbcType=VARCHAR}, ",
            "#{status8,jdbcType=VARCHAR}, #{createUser,jdbcType=VARCHAR}, ",
            "#{modifyUser,jdbcType=VARCHAR}, #{modifyTime,jdbcType=VARCHAR}, ",
            "#{currModifyUser,jdbcType=VARCHAR}, #{canForceSubmit,jdbcType=VARCHAR},",
            "#{precisionNum,jdbcType=DECIMAL})" })
    int insert(Report record);

    int insertSelective(Report record);

    /**
     * Lists its columns explicitly, adding NEED_TOTAL_VERIFY, USING_FLAG and COUNT_DEPT, which
     * insert does not write. The Report is filled through BaseResultMap and is null when the id is
     * absent.
     */
    @ResultMap("BaseResultMap")
    @Select({
            "select REPORT_ID, REPORT_NAME, SS_ID, REPORT_FREQENCE, REPORT_BATCH, SYSTEM_FLAG, BASE_UNIT, ",
            "LENGTH_FLAG, TOLERANCE, ANALYZE_ONLINE, AUOT_PAGES, SAVE_TYPE, BASE_REPORT, ",
            "BR_PARA1, BR_PARA2, STATUS1, STATUS2, STATUS3, STATUS4, STATUS5, STATUS6, STATUS7, STATUS8,",
            " CREATE_USER, MODIFY_USER, MODIFY_TIME, CURR_MODIFY_USER,NEED_TOTAL_VERIFY, CAN_FORCE_SUBMIT,PRECISION_NUM,USING_FLAG,COUNT_DEPT ",
            "from beehive_report  where REPORT_ID = #{reportId,jdbcType=VARCHAR}" })
    Report selectByPrimaryKey(@Param("reportId") String reportId);

    int updateByPrimaryKeySelective(Report record);

    /**
     * Overwrites every non-key column from the record, so a null property clears its column.
     * NEED_TOTAL_VERIFY and USING_FLAG are left as stored. A caller changing a few fields should
     * start from the full stored record, for example as read by selectByPrimaryKey.
     */
    @Update({ "update beehive_report", "set REPORT_NAME = #{reportName,jdbcType=VARCHAR},",
            "SS_ID = #{ssId,jdbcType=VARCHAR},",
            "REPORT_FREQENCE = #{reportFreqence,jdbcType=VARCHAR},",
            "REPORT_BATCH = #{reportBatch,jdbcType=DECIMAL},",
            "SYSTEM_FLAG = #{systemFlag,jdbcType=VARCHAR},",
            "BASE_UNIT = #{baseUnit,jdbcType=VARCHAR},",
            "LENGTH_FLAG = #{lengthFlag,jdbcType=VARCHAR},",
            "TOLERANCE = #{tolerance,jdbcType=DECIMAL},",
            "ANALYZE_ONLINE = #{analyzeOnline,jdbcType=VARCHAR},",
            "AUOT_PAGES = #{auotPages,jdbcType=VARCHAR},",
            "SAVE_TYPE = #{saveType,jdbcType=VARCHAR},",
            "BASE_REPORT = #{baseReport,jdbcType=VARCHAR},",
            "BR_PARA1 = #{brPara1,jdbcType=VARCHAR},",
            "BR_PARA2 = #{brPara2,jdbcType=VARCHAR},",
            "STATUS1 = #{status1,jdbcType=VARCHAR},",
            "STATUS2 = #{status2,jdbcType=VARCHAR},",
            "STATUS3 = #{status3,jdbcType=VARCHAR},",
            "STATUS4 = #{status4,jdbcType=VARCHAR},",
            "STATUS5 = #{status5,jdbcType=VARCHAR},",
            "STATUS6 = #{status6,jdbcType=VARCHAR},",
            "STATUS7 = #{status7,jdbcType=VARCHAR},",
            "STATUS8 = #{status8,jdbcType=VARCHAR},",
            "CREATE_USER = #{createUser,jdbcType=VARCHAR},",
            "MODIFY_USER = #{modifyUser,jdbcType=VARCHAR},",
            "MODIFY_TIME = #{modifyTime,jdbcType=VARCHAR},",
            "CURR_MODIFY_USER = #{currModifyUser,jdbcType=VARCHAR},",
            "CAN_FORCE_SUBMIT = #{canForceSubmit,jdbcType=VARCHAR},",
            "PRECISION_NUM=#{precisionNum,jdbcType=DECIMAL},",
            "COUNT_DEPT=#{countDept,jdbcType=DECIMAL}",

            "where REPORT_ID = #{reportId,jdbcType=VARCHAR}" })
    int updateByPrimaryKey(Report record);

    /**
     * 根据条件查询报表信息（左连出是否选中）
     * 
     * @param map 包含 reportFreqence、ssId、reportSetId、resId1
     */
    @Select("<script>SELECT"
            + " R.REPORT_ID,R.REPORT_NAME,R.REPORT_FREQENCE,"
            + "CASE WHEN T.RES_ID2 IS NULL THEN 'N' ELSE 'Y' END AS CHECKED "
            + "FROM beehive_report R "
            + "LEFT JOIN jes_report_sets T ON "
            + "T.REPORT_SET_ID=#{reportSetId,jdbcType=VARCHAR} AND " + "T.RES_ID1=#{resId1,jdbcType=VARCHAR}"
            + " AND T.RES_ID2=R.REPORT_ID "
            + "WHERE R.REPORT_FREQENCE in "
            + "<foreach collection=\"reportFreqence.replaceAll(&quot;[' ]&quot;, &quot;&quot;).split(&quot;,&quot;)\" item=\"freq\" open=\"(\" separator=\",\" close=\")\">#{freq,jdbcType=VARCHAR}</foreach> "
            + "AND R.SS_ID=#{ssId,jdbcType=VARCHAR} AND R.SYSTEM_FLAG='Y' AND R.USING_FLAG='Y' AND (R.STATUS8 != 'Y' OR R.STATUS8 is null)"
            + " ORDER BY R.REPORT_FREQENCE</script>")
    List<Map<String, String>> getCheckReportsOfInst(Map<String, String> map);

    /**
     * Pushes a standard report's settings onto the reports derived from it. The WHERE clause
     * matches BASE_REPORT against record.reportId, so every report whose BASE_REPORT names that id
     * is rewritten. The standard report itself changes only if its own BASE_REPORT equals its id.
     * REPORT_NAME, BASE_REPORT, BR_PARA1, BR_PARA2 and USING_FLAG of the matched rows are kept.
     * getReportsByBaseReport reads the same set of rows.
     */
    @Update({ "update beehive_report ",
            " set SS_ID = #{ssId,jdbcType=VARCHAR} ,",
            "REPORT_FREQENCE = #{reportFreqence,jdbcType=VARCHAR},",
            "REPORT_BATCH = #{reportBatch,jdbcType=DECIMAL},",
            "SYSTEM_FLAG =#{systemFlag,jdbcType=VARCHAR},",
            "BASE_UNIT = #{baseUnit,jdbcType=VARCHAR},",
            "LENGTH_FLAG = #{lengthFlag,jdbcType=VARCHAR},",
            "TOLERANCE = #{tolerance,jdbcType=DECIMAL},",
            "ANALYZE_ONLINE = #{analyzeOnline,jdbcType=VARCHAR},",
            "AUOT_PAGES = #{auotPages,jdbcType=VARCHAR},",
            "SAVE_TYPE = #{saveType,jdbcType=VARCHAR},",
            "STATUS1 = #{status1,jdbcType=VARCHAR},",
            "STATUS2 = #{status2,jdbcType=VARCHAR},",
            "STATUS3 = #{status3,jdbcType=VARCHAR},",
            "STATUS4 = #{status4,jdbcType=VARCHAR},",
            "STATUS5 = #{status5,jdbcType=VARCHAR},",
            "STATUS6 = #{status6,jdbcType=VARCHAR},",
            "STATUS7 = #{status7,jdbcType=VARCHAR},",
            "STATUS8 = #{status8,jdbcType=VARCHAR},",
            "CREATE_USER = #{createUser,jdbcType=VARCHAR},",
            "MODIFY_USER = #{modifyUser,jdbcType=VARCHAR},",
            "MODIFY_TIME = #{modifyTime,jdbcType=VARCHAR},",
            "CURR_MODIFY_USER = #{currModifyUser,jdbcType=VARCHAR},",
            "CAN_FORCE_SUBMIT = #{canForceSubmit,jdbcType=VARCHAR},",
            "NEED_TOTAL_VERIFY = #{needTotalVerify,jdbcType=VARCHAR},",
            "PRECISION_NUM=#{precisionNum,jdbcType=DECIMAL},",
            "COUNT_DEPT=#{countDept,jdbcType=DECIMAL}",
            "where BASE_REPORT= #{reportId,jdbcType=VARCHAR}" })
    int updateBaseReportByReportId(Report record);

    /**
     * 获取报表与网点的对照
     * 
     * 入参map包含以下数据项：
     * <li>legalPersonCode 报表网点对应的法人
     * <li>fitechRangeName 填报范围
     * <li>reportSetId 当前选中的对照类型
     * <li>resId2 当前选中的报表
     * 
     * @param params
     */
    @Select("SELECT "
            + "A.*,"
            + "CASE WHEN T.RES_ID1 IS NULL THEN 'N' ELSE 'Y' END AS CHECKED "
            + "FROM("
            + "SELECT I.INST_ID,I.INST_NAME "
            + "FROM jes_inst I,jes_inst_path P ,r1104_fitech_range F "
            + "WHERE F.LP_CODE=#{legalPersonCode,jdbcType=VARCHAR} and F.FITECH_RANGE_NAME=#{fitechRangeName,jdbcType=VARCHAR}"
            + " AND I.INST_ID =P.INST_ID  AND I.INST_ID = F.INST_ID"
            + " AND P.INST_PATH LIKE (SELECT CONCAT(INST_PATH,'%') FROM jes_inst_path WHERE INST_ID =(SELECT T.INST_ID FROM jes_inst T WHERE T.LEGAL_PERSON_CODE =#{legalPersonCode,jdbcType=VARCHAR}  AND T.LEGAL_PERSON_FLAG='Y'))"
            + ") A LEFT JOIN jes_report_sets T ON " 
            + "T.REPORT_SET_ID=#{reportSetId,jdbcType=VARCHAR} AND "
            + "T.RES_ID2=#{resId2,jdbcType=VARCHAR}  AND "
            + "T.RES_ID1=A.INST_ID ")
    List<Map<String, String>> getCheckInstsOfReportAndFitechRage(Map<String, String> params);

    /**
     * Same shape as getCheckInstsOfReportAndFitechRage, but without the r1104_fitech_range join.
     * It lists every institution whose INST_PATH starts with the path of the institution flagged
     * as legal person for legalPersonCode, the legal person included. CHECKED is 'Y' when
     * jes_report_sets links the institution to resId2 under reportSetId. The innermost subquery
     * must yield one INST_ID: with none, the LIKE pattern is null and the list is empty; with
     * several, the database rejects the scalar subquery.
     */
    @Select("SELECT "
            + "A.*,"
            + "CASE WHEN T.RES_ID1 IS NULL THEN 'N' ELSE 'Y' END AS CHECKED "
            + "FROM("
            + "SELECT I.INST_ID,I.INST_NAME "
            + "FROM jes_inst I,jes_inst_path P "
            + "WHERE I.INST_ID =P.INST_ID"
            + " AND P.INST_PATH LIKE (SELECT CONCAT(INST_PATH,'%') FROM jes_inst_path WHERE INST_ID =(SELECT T.INST_ID FROM jes_inst T WHERE T.LEGAL_PERSON_CODE =#{legalPersonCode,jdbcType=VARCHAR}  AND T.LEGAL_PERSON_FLAG='Y'))"
            + ") A LEFT JOIN jes_report_sets T ON " + "T.REPORT_SET_ID=#{reportSetId,jdbcType=VARCHAR} AND "
            + "T.RES_ID2=#{resId2,jdbcType=VARCHAR}  AND "
            + "T.RES_ID1=A.INST_ID ")
    List<Map<String, String>> getCheckInstsOfReport(Map<String, String> params);

    /**
     * 根据系统功能ID获取基础报表
     * 
     * @param ssId
     */
    @ResultMap("BaseResultMap")
    @Select("select * from beehive_report  where ss_id=#{ssId,jdbcType=VARCHAR} order by report_id ")
    List<Report> getReportBySsid(@Param("ssId") String ssId);

    /**
     * 根据系统功能ID获取基础报表
     * 
     * @param map
     */
    @ResultMap(value = "BaseResultMap")
    @SelectProvider(type = SqlProvider.class, method = "getReportBySsidBeehive")
    List<Report> getReportBySsidBeehive(Map<String, String> map);

    /**
     * 根据系统功能ID获取基础报表
     * 
     * @param ssId
     */
    @ResultMap("BaseResultMap")
    @Select("<script>select * from beehive_report  where ss_id=#{ssId,jdbcType=VARCHAR} and REPORT_FREQENCE in "
            + "<foreach collection=\"freqence.replaceAll(&quot;[' ]&quot;, &quot;&quot;).split(&quot;,&quot;)\" item=\"freq\" open=\"(\" separator=\",\" close=\")\">#{freq,jdbcType=VARCHAR}</foreach>"
            + " and SYSTEM_FLAG='Y' and USING_FLAG='Y' AND (STATUS8 != 'Y' OR STATUS8 is null) order by REPORT_FREQENCE </script>")
    List<Report> getReportBySsidAndFreqence(@Param("ssId") String ssId, @Param("freqence") String freqence);

    // 根据法人代码及填报范围获取法人下设的网点
    @Select(
            "SELECT I.INST_ID,I.INST_NAME FROM jes_inst I,jes_inst_path P ,r1104_fitech_range F "
            + " WHERE F.FITECH_RANGE_NAME=#{fitechRangeName,jdbcType=VARCHAR} AND I.INST_ID =P.INST_ID  AND I.INST_ID = F.INST_ID "
            + "AND P.INST_PATH LIKE (SELECT CONCAT(INST_PATH,'%') FROM jes_inst_path WHERE INST_ID =(SELECT T.INST_ID FROM jes_inst T WHERE T.LEGAL_PERSON_CODE =#{legalPersonCode,jdbcType=VARCHAR}  AND T.LEGAL_PERSON_FLAG='Y')) ")
    List<Map<String, String>> getInstBylpAndFitchRange(Map<String, String> params);

    /**
     * Returns one page of reports. SqlProvider.getReportByPage builds the SQL from params, and
     * RowBounds supplies the offset and limit, which by default MyBatis applies while reading the
     * returned rows.
     */
    @ResultMap("BaseResultMap")
    @SelectProvider(type = SqlProvider.class, method = "getReportByPage")
    List<Report> getReportByPage(Map<String, String> params,
            RowBounds rowBounds);

    /**
     * Count companion to getReportByPage, built by SqlProvider.getReportCount from params. Its
     * argument order is RowBounds first, the reverse of getReportByPage.
     */
    @SelectProvider(type = SqlProvider.class, method = "getReportCount")
    int getReportCount(RowBounds rowBounds, Map<String, String> params);

    /**
     * Counts the reports already using reportId; 0 means no report has that id.
     */
    @Select("select count(*) from beehive_report where REPORT_ID=#{0} ")
    int checkRepeatReportId(String reportId);

    /**
     * 根据标准报表ID获取班次报表
     * 
     * @param baseReport
     */
    @ResultMap("BaseResultMap")
    @Select("select * from beehive_report where BASE_REPORT=#{0} ")
    List<Report> getReportsByBaseReport(String baseReport);

    // ***********操作口径表*********//
    @Delete("delete from beehive_caliber where CALIBER_ID=#{caliberId,jdbcType=VARCHAR}")
    int deleteExcelTemplate(Caliber excel);

    int insertCaliber(Caliber record);

    int updateCaliber(Caliber record);

    /**
     * Reads the full caliber row through CaliberResultMap. getCaliberByIdNoTemplate instead
     * selects only the key, date and size columns.
     */
    @ResultMap("CaliberResultMap")
    @Select("select * from beehive_caliber where CALIBER_ID=#{0}")
    Caliber getCaliberById(String caliberId);

    /**
     * 获取有哪些口径终止日期
     * 
     * @param ssId 查询哪家的菜单下的
     */
    @Select({ "SELECT c.END_DATE as ID , c.END_DATE as TEXT ",
            " FROM beehive_caliber c ,beehive_report r  where   c.REPORT_ID=r.REPORT_ID and r.SS_ID=#{0}  group by c.END_DATE" })
    List<Map<String, String>> getCaliberEndDate(String ssId);

    /**
     * Loads every caliber of every report in full, with no filter or ORDER BY, so row order is
     * whatever the database returns.
     */
    @ResultMap("CaliberResultMap")
    @Select("select * from beehive_caliber")
    List<Caliber> getCaliberAll();

    /**
     * Selects only the id, report, date range and the FIX_ and MAX_ row and column counts, mapped
     * through CaliberResultMapSimple. Any other caliber property stays unset on the result.
     */
    @ResultMap("CaliberResultMapSimple")
    @Select({ "select CALIBER_ID,REPORT_ID,START_DATE,END_DATE,FIX_COLS,FIX_ROWS,MAX_COLS,MAX_ROWS",
            "from beehive_caliber where CALIBER_ID=#{0}" })
    Caliber getCaliberByIdNoTemplate(String caliberId);

    /**
     * Finds the caliber in force for a month. The month is bound as #{1} twice and must lie
     * between START_DATE and END_DATE inclusive. The database does the comparison, so month must
     * be formatted like the stored dates. Since one Caliber is returned, MyBatis throws if two
     * calibers of the report both cover the month, and the result is null if none does.
     */
    @ResultMap("CaliberResultMap")
    @Select("select * from beehive_caliber where REPORT_ID=#{0} and START_DATE<=#{1} and END_DATE>=#{1}")
    Caliber getCaliber(String reportId, String month);

    /**
     * All calibers of a report, newest START_DATE first, so element 0 is the latest.
     */
    @ResultMap("CaliberResultMap")
    @Select("select * from beehive_caliber where REPORT_ID=#{0} order by START_DATE desc")
    List<Caliber> getCalibers(String reportId);

    /**
     * Calibers whose END_DATE is on or before endDate, with the newest start first.
     */
    @ResultMap("CaliberResultMap")
    @Select("select * from beehive_caliber where REPORT_ID=#{0} and END_DATE <=#{1} order by START_DATE desc")
    List<Caliber> getCalibersByEndDate(String reportId, String endDate);

    /**
     * Calibers that start strictly before startDate, in descending order, so the first element is
     * the closest predecessor. A caliber starting on startDate itself is excluded.
     */
    @ResultMap("CaliberResultMap")
    @Select("select * from beehive_caliber where REPORT_ID=#{0} and START_DATE<#{1}  order by START_DATE desc")
    List<Caliber> getBeforeCalibersByStartDate(String reportId,
            String startDate);

    /**
     * Mirror of getBeforeCalibersByStartDate: strictly later starts in ascending order, so the
     * first element is the closest successor.
     */
    @ResultMap("CaliberResultMap")
    @Select("select * from beehive_caliber where REPORT_ID=#{0} and START_DATE>#{1}  order by START_DATE ")
    List<Caliber> getAfterCalibersByStartDate(String reportId, String startDate);

    /**
     * Same list and order as getCalibers, but through CaliberResultMapSimple with only the listed
     * columns filled.
     */
    @ResultMap("CaliberResultMapSimple")
    @Select({ "select CALIBER_ID,REPORT_ID,START_DATE,END_DATE,FIX_COLS,FIX_ROWS,MAX_COLS,MAX_ROWS",
            "from beehive_caliber where REPORT_ID=#{0} order by START_DATE desc" })
    List<Caliber> getCalibersNoTemplate(String reportId);

    /**
     * 删除口径
     * 
     * @param caliberId 口径ID
     */
    @Delete("delete from beehive_caliber where CALIBER_ID=#{0}")
    int deleteCaliber(String caliberId);

    // ***********行表*********//
    @ResultMap("RowResultMap")
    @Select("select * from beehive_row where CALIBER_ID=#{0} order by REAL_ROW_NUM ")
    List<Row> getRows(String caliberId);

    /**
     * Returns a single row by ROW_ID within the caliber. The ORDER BY has no effect on one result.
     */
    @ResultMap("RowResultMap")
    @Select("select * from beehive_row where CALIBER_ID=#{0} and ROW_ID=#{1} order by REAL_ROW_NUM ")
    Row getRow(String caliberId, String rowId);

    /**
     * Looks a row up by REAL_ROW_NUM instead of ROW_ID. The int argument is compared with that
     * column.
     */
    @ResultMap("RowResultMap")
    @Select("select * from beehive_row where CALIBER_ID=#{0} and REAL_ROW_NUM=#{1} order by REAL_ROW_NUM ")
    Row getRowByReal(String caliberId, int real);

    // ***********单元格式*********//
    @ResultMap("CellResultMap")
    @Select("select * from beehive_cell where CALIBER_ID=#{0} ")
    List<Cell> getCells(String caliberId);

    /**
     * Returns all department assignments of a caliber's cells. One cell can have several rows, one
     * per DEPT_ID, as getDeptCell shows by returning a list.
     */
    @ResultMap("DeptCellResultMap")
    @Select("select * from beehive_dept_cell where CALIBER_ID=#{0} ")
    List<DeptCell> getDeptCells(String caliberId);

    /**
     * Deletes every row definition of the caliber. Cells and formulas on those ROW_IDs are removed
     * only by their own delete statements.
     */
    @Delete("delete from beehive_row where CALIBER_ID=#{0}")
    int deleteRows(String caliberId);

    /**
     * #{x:VARCHAR} is the short form of jdbcType=VARCHAR, which lets those values be null.
     * caliberId and rowId carry no type, so a null there binds with the configured
     * jdbcTypeForNull. UNIT and PRECISION_NUM are sent as NUMERIC.
     */
    @Insert({ "insert into beehive_row(CALIBER_ID,ROW_ID,REAL_ROW_NUM,ROW_NAME,EXPEND_FLAG,UNIT,PRECISION_NUM,VIEW_FORMAT,READ_ONLY,DATA_TYPE)",
            "values(#{caliberId},#{rowId},#{realRowNum,jdbcType=NUMERIC},",
            "#{rowName:VARCHAR},#{expendFlag:VARCHAR},#{unit,jdbcType=NUMERIC},#{precisionNum,jdbcType=NUMERIC},#{viewFormat:VARCHAR},#{readOnly:VARCHAR},#{dataType:VARCHAR})" })
    int insertRow(Row record);

    /**
     * Changes only EXPEND_FLAG and ROW_NAME of one row. Position, unit, precision, format and
     * read-only flags stay as stored.
     */
    @Update({ "update beehive_row", "set EXPEND_FLAG = #{expendFlag,jdbcType=VARCHAR},",
            "ROW_NAME = #{rowName,jdbcType=VARCHAR}",
            "where CALIBER_ID = #{caliberId,jdbcType=VARCHAR}",
            "and ROW_ID = #{rowId,jdbcType=VARCHAR}" })
    int updateRowStyle(Row row);

    // ***********列表*********//
    @ResultMap("ColResultMap")
    @Select("select * from beehive_column where CALIBER_ID=#{0} order by REAL_COL_NUM ")
    List<Col> getCols(String caliberId);

    /**
     * Returns a single column by COL_ID within the caliber. As with getRow, the ORDER BY has no
     * effect on one result.
     */
    @ResultMap("ColResultMap")
    @Select("select * from beehive_column where CALIBER_ID=#{0} and COL_ID=#{1} order by REAL_COL_NUM ")
    Col getCol(String caliberId, String colId);

    /**
     * Column counterpart of getRowByReal, matching REAL_COL_NUM.
     */
    @ResultMap("ColResultMap")
    @Select("select * from beehive_column where CALIBER_ID=#{0} and REAL_COL_NUM=#{1} order by REAL_COL_NUM ")
    Col getColByReal(String caliberId, int real);

    /**
     * Deletes all column definitions of the caliber and leaves the cells and formulas on those
     * COL_IDs in place.
     */
    @Delete("delete from beehive_column where CALIBER_ID=#{0}")
    int deleteCols(String caliberId);

    /**
     * The first two strings are joined with + into one array element, so the column list reads
     * DATA_TYPE,ALY_FORMULA. MyBatis joins the array elements with spaces. The 13 columns and 13
     * values line up one to one, ending READ_ONLY then VIEW_FORMAT in both lists. colWidth has no
     * jdbcType.
     */
    @Insert({ "insert into beehive_column(CALIBER_ID, COL_ID, REAL_COL_NUM, COL_NAME, COL_TYPE, DATA_TYPE,"
            +
            "ALY_FORMULA, EXPEND_FLAG,COL_WIDTH,UNIT,PRECISION_NUM,READ_ONLY,VIEW_FORMAT)",
            "values  (#{caliberId}, #{colId}, #{realColNum,jdbcType=NUMERIC}, #{colName:VARCHAR}, #{colType:VARCHAR},",
            " #{dataType:VARCHAR},#{alyFormula:VARCHAR}, #{expendFlag:VARCHAR},#{colWidth},#{unit,jdbcType=NUMERIC},#{precisionNum,jdbcType=NUMERIC},#{readOnly:VARCHAR},#{viewFormat:VARCHAR})" })
    int insertCol(Col record);

    /**
     * Updates COL_TYPE, DATA_TYPE, COL_NAME, ALY_FORMULA, EXPEND_FLAG and COL_WIDTH of one column.
     * REAL_COL_NUM, unit, precision, format and read-only stay unchanged.
     */
    @Update({ "update beehive_column", "set COL_TYPE = #{colType,jdbcType=VARCHAR},",
            "DATA_TYPE = #{dataType,jdbcType=VARCHAR},",
            "COL_NAME = #{colName,jdbcType=VARCHAR},",
            "ALY_FORMULA = #{alyFormula,jdbcType=VARCHAR},",
            "EXPEND_FLAG = #{expendFlag,jdbcType=VARCHAR},",
            "COL_WIDTH = #{colWidth,jdbcType=DECIMAL}",
            "where CALIBER_ID = #{caliberId,jdbcType=VARCHAR}",
            "and COL_ID = #{colId,jdbcType=VARCHAR}" })
    int updateColStyle(Col col);

    /**
     * Carries user formulas (SYSTEM_FLAG='N') from an old caliber into a new one: #{0} is the new
     * caliber, #{1} is the old, and each result is relabelled with the new CALIBER_ID. A formula
     * is kept only if its row and column both exist in the new caliber, or its COL_ID is null and
     * its row exists, or its ROW_ID is null and its column exists. It is also dropped if the new
     * caliber already has a formula at that position with equal CALC_TYPE and GROUP_ID. Last, it
     * is dropped if the new caliber's cell there is marked IN_REPORT='N'. That cell test compares
     * keys with =, so it never drops whole-row or whole-column formulas.
     */
    @ResultMap("FormulaResultMap")
    @Select("select #{0} as  CALIBER_ID , a.ROW_ID, a.COL_ID, a.CALC_TYPE, a.GROUP_ID, a.NEED_MEMO, a.SYSTEM_FLAG, a.ENABLED, a.CONTENT, a.CONTENT_DESC     FROM beehive_formula  a"
            +
            " where a.CALIBER_ID=#{1} and a.SYSTEM_FLAG='N'    and  (   (   a.COL_ID in(SELECT COL_ID FROM beehive_column where CALIBER_ID=#{0})"
            +
            "            and  a.ROW_ID in(SELECT ROW_ID FROM beehive_row where CALIBER_ID=#{0}) )"
            +
            "            or  (   a.COL_ID is null            and  a.ROW_ID in(SELECT ROW_ID FROM beehive_row where CALIBER_ID=#{0}) )"
            +
            "            or  (   a.COL_ID in(SELECT COL_ID FROM beehive_column where CALIBER_ID=#{0})"
            +
            "            and  a.ROW_ID is null )         )    and not exists (SELECT * FROM beehive_formula b where  b.CALIBER_ID=#{0}           and  ((a.ROW_ID=b.ROW_ID and a.COL_ID=b.COL_ID )"
            +
            "             or (a.COL_ID is null and  b.COL_ID is null and b.ROW_ID =  a.ROW_ID)"
            +
            "               or (a.ROW_ID is null and b.ROW_ID is null and b.COL_ID =  a.COL_ID ))          and a.CALC_TYPE=b.CALC_TYPE and a.GROUP_ID=b.GROUP_ID)  "
            +
            " and not exists (SELECT * FROM beehive_cell c where  c.CALIBER_ID= #{0}      and a.ROW_ID=c.ROW_ID and a.COL_ID=c.COL_ID  and c.IN_REPORT='N')   ")
    List<Formula> getOldFormulas(String caliberId, String oldCaliberId);

    /**
     * All formulas of a caliber, grouped by GROUP_ID then CALC_TYPE. The init, total, verify and
     * calc variants below restrict CALC_TYPE to one literal each.
     */
    @ResultMap("FormulaResultMap")
    @Select("select * from beehive_formula where CALIBER_ID=#{0}  order by GROUP_ID, CALC_TYPE ")
    List<Formula> getFormulas(String caliberId);

    /**
     * Only 'init' formulas, ordered by row_id. The CALC_TYPE sort key is constant here.
     */
    @ResultMap("FormulaResultMap")
    @Select("select * from beehive_formula where CALIBER_ID=#{0} and calc_type='init' order by row_id, CALC_TYPE ")
    List<Formula> getInitFormulas(String caliberId);

    /**
     * Only 'total' formulas, in GROUP_ID order.
     */
    @ResultMap("FormulaResultMap")
    @Select("select * from beehive_formula where CALIBER_ID=#{0} and calc_type='total' order by GROUP_ID, CALC_TYPE ")
    List<Formula> getTotalFormulas(String caliberId);

    /**
     * Only 'verify' formulas, in GROUP_ID order. updateVerifyFormulaEnabled toggles these.
     */
    @ResultMap("FormulaResultMap")
    @Select("select * from beehive_formula where CALIBER_ID=#{0} and calc_type='verify' order by GROUP_ID, CALC_TYPE ")
    List<Formula> getVerifyFormulas(String caliberId);

    /**
     * Toggles ENABLED for one verify formula identified by caliber, row, column and GROUP_ID.
     * Other formula types at the same cell are not affected. ROW_ID = and COL_ID = never match a
     * null, so whole-row or whole-column verify formulas are not reached by this statement.
     */
    @Update({ "update beehive_formula ", " set ENABLED = #{enabled,jdbcType=VARCHAR} ",
            "where CALIBER_ID= #{caliberId,jdbcType=VARCHAR} and "
            +
            "ROW_ID= #{rowId,jdbcType=VARCHAR} and COL_ID= #{colId,jdbcType=VARCHAR} "
            +
            " and  CALC_TYPE= 'verify'  and  GROUP_ID= #{groupId,jdbcType=VARCHAR}" })
    int updateVerifyFormulaEnabled(Formula verifyFormula);

    /**
     * Only 'calc' formulas, in GROUP_ID order.
     */
    @ResultMap("FormulaResultMap")
    @Select("select * from beehive_formula where CALIBER_ID=#{0} and calc_type='calc' order by GROUP_ID, CALC_TYPE ")
    List<Formula> getCalcFormulas(String caliberId);

    /**
     * Formulas on exactly this row and column. Formulas with a null ROW_ID or COL_ID are not
     * included; getAllFormula returns those as well.
     */
    @ResultMap("FormulaResultMap")
    @Select("select * from beehive_formula where CALIBER_ID=#{0} and ROW_ID=#{1} and COL_ID=#{2} order by GROUP_ID, CALC_TYPE ")
    List<Formula> getFormula(String caliberId, String rowId, String colId);

    /**
     * Returns the formulas that apply to the cell: exact matches plus those with a null ROW_ID, a
     * null COL_ID, or both. For row R1 and column C2 it returns formulas keyed (R1,C2), (R1,null),
     * (null,C2) and (null,null), sorted by row_id, col_id, calc_type and group_id.
     */
    @ResultMap("FormulaResultMap")
    @Select({ "select * from beehive_formula where CALIBER_ID=#{0} ",
            "and ((row_id=#{1} or row_id is null) and (col_id=#{2} or col_id is null))",
            "order by row_id,col_id,calc_type,group_id" })
    List<Formula> getAllFormula(String caliberId, String rowId, String colId);

    /**
     * Formulas of one CALC_TYPE with the given SYSTEM_FLAG. The arguments bind by position as
     * caliberId, calcType, systemFlag.
     */
    @ResultMap("FormulaResultMap")
    @Select("select * from beehive_formula where CALIBER_ID=#{0} and calc_type=#{1}  and SYSTEM_FLAG=#{2}   order by row_id,col_id,group_id")
    List<Formula> getSystemFlagFormula(String caliberId, String calcType,
            String systemFlag);

    /**
     * All formulas of one CALC_TYPE, whatever their SYSTEM_FLAG.
     */
    @ResultMap("FormulaResultMap")
    @Select("select * from beehive_formula where CALIBER_ID=#{0} and calc_type=#{1} order by row_id,col_id,group_id")
    List<Formula> getFormulaByType(String caliberId, String calcType);

    /**
     * 获取口径下所有km开头的calc_reports公式
     */
    @ResultMap("FormulaResultMap")
    @Select("select * from beehive_formula where CALIBER_ID=#{0} and calc_type='calc_reports' and CONTENT like 'km%' order by row_id,col_id,group_id")
    List<Formula> getKmFormulaByCaliberId(String caliberId);

    /**
     * 取得所有trace公式中包含SQL语句的公式
     */
    @ResultMap("FormulaResultMap")
    @Select("select * from beehive_formula where calc_type='trace' and (CONTENT like '%select %' or CONTENT like '%SELECT %') order by CALIBER_ID,ROW_ID,COL_ID,GROUP_ID")
    List<Formula> getAllTraceSelect();

    /**
     * Formulas of every CALC_TYPE, filtered by SYSTEM_FLAG only.
     */
    @ResultMap("FormulaResultMap")
    @Select("select * from beehive_formula where CALIBER_ID=#{0}  and SYSTEM_FLAG=#{1}  order by row_id,col_id,group_id")
    List<Formula> getAllTypeFormulas(String caliberId, String systemFlag);

    /**
     * Removes all formulas of every type and group on the exact cell. Formulas with a null ROW_ID
     * or COL_ID stay.
     */
    @Delete("delete from beehive_formula where CALIBER_ID=#{0} and ROW_ID=#{1} and COL_ID=#{2}")
    int deleteFormula(String caliberId, String rowId, String colId);

    /**
     * Same scope as getAllFormula. For row R1 and column C2 it also deletes the whole-row R1,
     * whole-column C2 and caliber-wide formulas, which apply to other cells too.
     */
    @Delete({ "delete from beehive_formula where CALIBER_ID=#{0} ",
            "and ((row_id=#{1} or row_id is null) and (col_id=#{2} or col_id is null))" })
    int deleteAllFormula(String caliberId, String rowId, String colId);

    /**
     * 根据复合主键删除对应的公式
     * 
     * @param formula 公式对象
     */
    @DeleteProvider(type = SqlProvider.class, method = "deleteFormulaByKey")
    void deleteFormulaByKey(Formula formula);

    /**
     * 删除某类公式
     */
    @Delete("delete from beehive_formula where CALIBER_ID=#{0} and CALC_TYPE=#{1}  ")
    void deleteFormulaByType(String caliberId, String calcType);

    /**
     * 删除某类公式
     */
    @Delete("delete from beehive_formula where CALIBER_ID=#{0} and CALC_TYPE=#{1}   and SYSTEM_FLAG=#{2}")
    void deleteFormulaBySystemFlag(String caliberId, String calcType,
            String systemFlag);

    /**
     * Removes every formula of the caliber, regardless of type or SYSTEM_FLAG. The argument binds
     * by position.
     */
    @Delete("delete from beehive_formula where CALIBER_ID=#{0}")
    void deleteFormulaByCaliberId(String calliberId);

    /**
     * 删除系统公式
     */
    @Delete("delete from beehive_formula where CALIBER_ID=#{0} and  SYSTEM_FLAG=#{1} ")
    void deleteSystemFlagFormula(String caliberId, String systemFlag);

    /**
     * rowId and colId are typed VARCHAR, so either may be null for a whole-row or whole-column
     * formula. CONTENT and CONTENT_DESC are sent as CLOB, and the remaining values carry no
     * jdbcType.
     */
    @Insert({ "insert into beehive_formula(CALIBER_ID,ROW_ID,COL_ID,CALC_TYPE,GROUP_ID,"
            +
            "NEED_MEMO,SYSTEM_FLAG,ENABLED,CONTENT,CONTENT_DESC)",
            "values(#{caliberId},#{rowId:VARCHAR},#{colId:VARCHAR},#{calcType},#{groupId},#{needMemo},"
            +
            "#{systemFlag},#{enabled},#{content:CLOB},#{contentDesc:CLOB})" })
    int insertFormula(Formula formula);

    /**
     * Rewrites the non-key columns of the formula matched by its full key: CALIBER_ID, ROW_ID,
     * COL_ID, CALC_TYPE and GROUP_ID. Equality against a null ROW_ID or COL_ID is never true, so a
     * formula stored with a null key matches nothing and 0 is returned.
     */
    @Update({ "update beehive_formula ", "  set NEED_MEMO = #{needMemo,jdbcType=VARCHAR} ,",
            "SYSTEM_FLAG = #{systemFlag,jdbcType=VARCHAR},",
            "ENABLED = #{enabled,jdbcType=VARCHAR},",
            "CONTENT = #{content,jdbcType=CLOB},",
            "CONTENT_DESC = #{contentDesc,jdbcType=CLOB}",
            "where CALIBER_ID= #{caliberId,jdbcType=VARCHAR} and "
            +
            "ROW_ID= #{rowId,jdbcType=VARCHAR} and COL_ID= #{colId,jdbcType=VARCHAR} "
            +
            " and  CALC_TYPE= #{calcType,jdbcType=VARCHAR}  and  GROUP_ID= #{groupId,jdbcType=VARCHAR}" })
    int updateFormula(Formula formula);

    /**
     * Re-keys formulas after a row id change. Every formula of the caliber on row.oldRowId, of
     * every type and column, moves to row.rowId. If oldRowId is null, no formula matches.
     */
    @Update({ "update beehive_formula ", "  set ROW_ID = #{rowId,jdbcType=VARCHAR}  ",
            "where CALIBER_ID= #{caliberId,jdbcType=VARCHAR} and "
            +
            "ROW_ID= #{oldRowId,jdbcType=VARCHAR} " })
    int updateFormulaByRowId(Row row);

    /**
     * Column counterpart of updateFormulaByRowId: formulas on col.oldColId move to col.colId
     * within the caliber.
     */
    @Update({ "update beehive_formula ", "  set COL_ID = #{colId,jdbcType=VARCHAR}  ",
            "where CALIBER_ID= #{caliberId,jdbcType=VARCHAR} and "
            +
            "COL_ID= #{oldColId,jdbcType=VARCHAR} " })
    int updateFormulaByColId(Col col);

    /**
     * Removes the cell's format row only. Its formulas and department cells have their own delete
     * statements.
     */
    @Delete("delete from beehive_cell where CALIBER_ID=#{0} and ROW_ID=#{1} and COL_ID=#{2}")
    int deleteCell(String caliberId, String rowId, String colId);

    /**
     * Removes every department assignment of the cell, whatever its DEPT_ID.
     */
    @Delete("delete from beehive_dept_cell where CALIBER_ID=#{0} and ROW_ID=#{1} and COL_ID=#{2}")
    int deleteDeptCell(String caliberId, String rowId, String colId);

    /**
     * Lists the distinct DEPT_IDs used in the caliber via GROUP BY. Only DEPT_ID is selected, so
     * no other DeptCell column is read by this query.
     */
    @ResultMap("DeptCellResultMap")
    @Select("SELECT DEPT_ID FROM beehive_dept_cell where CALIBER_ID=#{0}  group by DEPT_ID  ")
    List<DeptCell> deptCellGroup(String caliberId);

    /**
     * Deletes every cell format row of the caliber.
     */
    @Delete("delete from beehive_cell where CALIBER_ID=#{0}")
    int deleteCells(String caliberId);

    /**
     * Returns the format of one cell, or null when none is stored.
     */
    @ResultMap("CellResultMap")
    @Select("select * from beehive_cell where CALIBER_ID=#{0} and ROW_ID=#{1} and COL_ID=#{2}")
    Cell getCell(String caliberId, String rowId, String colId);

    /**
     * Returns all department rows stored for one cell.
     */
    @ResultMap("DeptCellResultMap")
    @Select("select * from beehive_dept_cell where CALIBER_ID=#{0} and ROW_ID=#{1} and COL_ID=#{2}")
    List<DeptCell> getDeptCell(String caliberId, String rowId, String colId);

    /**
     * Stores one cell's format fields. Unit and precision are typed DECIMAL, and the three key
     * values carry no jdbcType.
     */
    @Insert({ "insert into beehive_cell(CALIBER_ID,ROW_ID,COL_ID,VIEW_FORMAT,READ_ONLY,IN_REPORT,DATA_TYPE,UNIT,PRECISION_NUM)",
            "values(#{caliberId}, #{rowId}, #{colId}, #{viewFormat:VARCHAR}, #{readOnly:VARCHAR}, #{inReport:VARCHAR}, #{dataType:VARCHAR},#{unit:DECIMAL},#{precisionNum:DECIMAL})" })
    int insertCell(Cell cell);

    /**
     * Stores one department-to-cell link, with REPORT_ID written alongside the caliber key. No
     * value carries a jdbcType, so a null binds with the configured default.
     */
    @Insert({ "insert into beehive_dept_cell(CALIBER_ID,ROW_ID,COL_ID,DEPT_ID,REPORT_ID)",
            "values(#{caliberId}, #{rowId}, #{colId}, #{deptId},#{reportId})" })
    int insertDeptCell(DeptCell deptCell);

    /**
     * Reads every report column plus OLD_REPORT_ID, a second copy of REPORT_ID taken at read time.
     * BaseResultMap can fill a property from it if the map names that column.
     */
    @ResultMap("BaseResultMap")
    @Select("select t.*, report_id as old_report_id from beehive_report t where report_id=#{0}")
    Report getReportById(String reportId);

    /**
     * Clones all cells of the source caliber under the target in one INSERT ... SELECT. ROW_ID and
     * COL_ID are kept, so they still match the rows and columns cloned by copyRows and copyCols.
     * #{target} is bound as a constant in the select list.
     */
    @Insert({ "insert into beehive_cell (CALIBER_ID,ROW_ID,COL_ID,VIEW_FORMAT,READ_ONLY,IN_REPORT,DATA_TYPE,UNIT,PRECISION_NUM )",
            "select #{target},ROW_ID,COL_ID,VIEW_FORMAT,READ_ONLY,IN_REPORT,DATA_TYPE,UNIT,PRECISION_NUM",
            "from beehive_cell where caliber_id=#{source}" })
    void copyCells(
            @Param("source") String sourceCaliberId,
            @Param("target") String targetCaliberId);

    /**
     * Clones the row definitions, REAL_ROW_NUM included, with the same pattern as copyCells.
     */
    @Insert({ "insert into beehive_row (CALIBER_ID,ROW_ID,REAL_ROW_NUM,ROW_NAME,VIEW_FORMAT,READ_ONLY,EXPEND_FLAG,UNIT,PRECISION_NUM,DATA_TYPE)",
            "select #{target},ROW_ID,REAL_ROW_NUM,ROW_NAME,VIEW_FORMAT,READ_ONLY,EXPEND_FLAG,UNIT,PRECISION_NUM,DATA_TYPE",
            "from beehive_row where caliber_id=#{source}" })
    void copyRows(@Param("source") String sourceCaliberId,
            @Param("target") String targetCaliberId);

    /**
     * Clones the column definitions, REAL_COL_NUM included, so column order carries over.
     */
    @Insert({ "insert into beehive_column (CALIBER_ID,COL_ID, REAL_COL_NUM, COL_NAME, COL_TYPE, DATA_TYPE, VIEW_FORMAT, READ_ONLY, ALY_FORMULA, EXPEND_FLAG,COL_WIDTH,UNIT,PRECISION_NUM)",
            "select #{target},COL_ID, REAL_COL_NUM, COL_NAME, COL_TYPE, DATA_TYPE, VIEW_FORMAT, READ_ONLY, ALY_FORMULA, EXPEND_FLAG,COL_WIDTH,UNIT,PRECISION_NUM",
            "from beehive_column where caliber_id=#{source}" })
    void copyCols(@Param("source") String sourceCaliberId,
            @Param("target") String targetCaliberId);

    /**
     * Clones every formula of the source caliber. copyFormulaBySystemFlag limits this to one
     * SYSTEM_FLAG value.
     */
    @Insert({ "insert into beehive_formula (CALIBER_ID,ROW_ID,COL_ID,CALC_TYPE,GROUP_ID,NEED_MEMO,SYSTEM_FLAG,ENABLED,CONTENT,CONTENT_DESC)",
            "select #{target},ROW_ID,COL_ID,CALC_TYPE,GROUP_ID,NEED_MEMO,SYSTEM_FLAG,ENABLED,CONTENT,CONTENT_DESC",
            "from beehive_formula where caliber_id=#{source}" })
    void copyFormula(
            @Param("source") String sourceCaliberId,
            @Param("target") String targetCaliberId);

    /**
     * Resolves a name through jes_dictionary by joining d.KEY to r.FR_ID, for the
     * beehive_fitech_range row whose BANK_ID equals the argument. Returns null when nothing
     * matches and throws when several rows match.
     */
    @Select("select d.VALUE from beehive_fitech_range r inner join jes_dictionary d on d.KEY=r.FR_ID where r.BANK_ID=#{0}")
    String getFitechRangeName(String reportId);

    /**
     * Like copyFormula, but copies only formulas whose SYSTEM_FLAG equals systemFlag; copying with
     * 'N', for example, carries over only the rows flagged N.
     */
    @Insert({ "insert into beehive_formula (CALIBER_ID,ROW_ID,COL_ID,CALC_TYPE,GROUP_ID,NEED_MEMO,SYSTEM_FLAG,ENABLED,CONTENT,CONTENT_DESC)",
            "select #{target},ROW_ID,COL_ID,CALC_TYPE,GROUP_ID,NEED_MEMO,SYSTEM_FLAG,ENABLED,CONTENT,CONTENT_DESC",
            "from beehive_formula where caliber_id=#{source}  and SYSTEM_FLAG=#{systemFlag} " })
    void copyFormulaBySystemFlag(
            @Param("source") String sourceCaliberId,
            @Param("target") String targetCaliberId,
            @Param("systemFlag") String systemFlag);

    /**
     * With Map results, these mappings rename the keys: each map holds deptId and deptName instead
     * of DEPART_ID and DEPART_NAME.
     */
    @Results({
            @Result(property = "deptId", column = "DEPART_ID"),
            @Result(property = "deptName", column = "DEPART_NAME"),
    })
    @Select("select DEPART_ID, DEPART_NAME from jes_department")
    List<Map<String, String>> selectDepartId();

    /**
     * Paged list of query formulas, built by SqlProvider.listQueryFormula and mapped through
     * QueryFormulaResultMap. countQueryFormula gives the matching total.
     */
    @ResultMap("QueryFormulaResultMap")
    @SelectProvider(type = SqlProvider.class, method = "listQueryFormula")
    List<QueryFormula> listQueryFormula(RowBounds rowBounds,
            Map<String, String> params);

    /**
     * Total for listQueryFormula, built by SqlProvider.countQueryFormula from the same params.
     */
    @SelectProvider(type = SqlProvider.class, method = "countQueryFormula")
    int countQueryFormula(RowBounds rowBounds, Map<String, String> params);

    /**
     * Report list for a system function id, built by SqlProvider.getReportListBySsId and returned
     * as column-name maps.
     */
    @SelectProvider(type = SqlProvider.class, method = "getReportListBySsId")
    List<Map<String, String>> getReportListBySsId(Map<String, String> params);
}
