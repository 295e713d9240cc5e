/*
 * Builds Excel detail exports for one report cell. Column definitions come either from a
 * base-value table definition or from the stored columns of a SQL id. The given SQL runs on one
 * connection from the shared JdbcTemplate, and its rows stream into an SXSSF workbook whose first
 * sheet holds report metadata. For two periods with main-key columns, both result sets are merged
 * by key into one comparison sheet with colour marks; otherwise each period gets its own sheet.
 * Callers name files with getExportFileName, write each workbook to a temp file through
 * writeWorkbook (which records temp-to-display names in a map), and then stream them all as one
 * zip with writeZipFile.
 */
package jes.ioc.s.beehive;

import httl.util.CollectionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.servlet.http.HttpServletResponse;

import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.ioc.dao.beehive.BeehiveSqlIdColMapper;
import jes.ioc.dao.beehive.BeehiveSqlIdMapper;
import jes.ioc.entity.beehive.BeehiveSqlId;
import jes.ioc.entity.beehive.BeehiveSqlIdCol;
import jes.pub.runtime.JesMetaDataDefineException;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.ExcelExportService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.MessagesSupport;
import jes.tools.ThreeValues;
import jes.tools.TwoValues;
import jes.tools.zip.output.ZipEntry;
import jes.tools.zip.output.ZipOutputStream;
import jes.utils.FileUtil;
import jes.utils.JdbcUtil;
import jes.utils.StringUtil;
import jes.utils.StringUtils;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.stereotype.Service;

@Service
public class ExportSqlDetailDataService {

    @Autowired
    private BeehiveSqlIdMapper beehiveSqlIdMapper;
    @Autowired
    private BeehiveSqlIdColMapper beehiveSqlIdColMapper;
    @Autowired
    private DictionaryService dictionaryService;
    @Autowired
    private ExcelExportService excelExportService;
    @Autowired
    private ReportService reportService;
    @Autowired
    private BaseValueService baseValueService;

    /**
     * Keyed weakly by workbook, so a workbook's cached colour styles can be dropped once the
     * workbook itself is no longer referenced. The inner map is keyed by the colour index as a
     * string. All access goes through the synchronized getColorStyle, because one service instance
     * serves concurrent exports.
     */
    private final Map<SXSSFWorkbook, Map<String, CellStyle>> workbookColorStyles = new WeakHashMap<>();

    /**
     * Temp folder used by writeWorkbook; the trailing separator lets a file name be appended
     * directly.
     */
    private static final String EXPORT_PATH_NAME = FileUtil.TEMP_PATH_NAME + File.separator + "export" + File.separator;

    static {
        // Runs once at class load. mkdir creates only the last directory, so the parent temp path
        // must already exist. A failure is not reported here and only shows when writeWorkbook
        // cannot open its file.
        File file = new File(EXPORT_PATH_NAME);
        if (!file.exists()) {
            file.mkdir();
        }
    }


    private static final Logger logger = LoggerFactory.getLogger(ExportSqlDetailDataService.class);

    /**
     * 导出两期数据的数据明细
     * @param reportId
     * @param dataDate
     * @param colId
     * @param rowId
     * @param completeSqlId
     * @param twoSql
     * @return
     */
    public SXSSFWorkbook getSXSSFWorkbookForTwoPeriodDetailData(final String reportId, final String dataDate, final String colId, final String rowId, String completeSqlId, final TwoValues<String, String> twoSql) {
        // completeSqlId is colon separated. With reportId "R1", the value "R1:A:B" starts with
        // "R1:" and has three parts, so columns come from the base-value definition. A value like
        // "S9:R1" takes the else branch and loads the stored columns of SQL id "S9".
        Map<String, List<BeehiveSqlIdCol>> allKeysMap = null;
        if(completeSqlId.startsWith(reportId+":") && completeSqlId.split(":").length >=3){
            allKeysMap = makeBeehiveSqlIdCol(completeSqlId);
        }else{
            String[] completeParas = completeSqlId.split(":");
            String sqlId = completeParas[0];
            allKeysMap = getAllColumns(sqlId);
        }
        // Both loaders fill the keys "mainKey" and "allKey". The base-value loader leaves mainKey
        // empty, so that path always takes the separate-sheet branch below.
        final List<BeehiveSqlIdCol>  mainKeyList = allKeysMap.get("mainKey");
        final List<BeehiveSqlIdCol>  allColumnList = allKeysMap.get("allKey");
        // V1 of the pair is the current-period SQL and V2 the previous-period SQL.
        final String currentSql = twoSql.getV1();
        final String prevSql = twoSql.getV2();


        /**
         * 创建workbook
         */
        final SXSSFWorkbook workbook = new SXSSFWorkbook();

        /**
         * 开始写入报表信息sheet
         */
        makeReportMsgSheet(reportId, dataDate, colId, rowId, workbook);

        // The callback gets one connection, and both statements stay open on it at the same time,
        // because the main-key merge reads both result sets side by side.
        JdbcSupportDAO.getJdbcTemplate().execute(new ConnectionCallback() {

            @Override
            public Object doInConnection(Connection connection) throws SQLException, DataAccessException {


                Statement statementForCurr = null;
                Statement statementForPrev = null;
                ResultSet rsCurr = null;
                ResultSet rsPrev = null;
                try {
                statementForCurr = connection.createStatement();
                statementForPrev = connection.createStatement();

                // execute returns true only when the first result is a result set. When neither
                // query yields one, the workbook is returned holding just the report information
                // sheet.
                boolean hasCurrResult = statementForCurr.execute(currentSql);
                boolean hasPrevResult = statementForPrev.execute(prevSql);

                //若本期，上期没有返回数据
                if (!hasCurrResult && !hasPrevResult) {
                    return workbook;
                }

                rsCurr = statementForCurr.getResultSet();
                rsPrev =  statementForPrev.getResultSet();


                boolean run = true;
                // With main keys, one merged header is built: key columns once, other columns as
                // current/previous pairs. Without main keys, a single-period header is reused for
                // two separate sheets named by the period labels.
                if(mainKeyList != null && mainKeyList.size()>0){
                    List<ThreeValues> header = createTableHeader(allColumnList, false);
                    // run is passed by value, so the loop control inside the merge never changes
                    // this local.
                    createSheetWithMainKey(rsCurr, rsPrev,run, workbook, header, mainKeyList, allColumnList);
                }else{
                    //如果没有主键就本期和上期字段分开写，中间不作外关联
                    List<ThreeValues> header = createTableHeader(allColumnList, true);
                    createSheetWithNoMainKey(rsCurr, workbook,header, allColumnList, MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.ExportSqlDetailDataService.bq", null, "本期", null));
                    createSheetWithNoMainKey(rsPrev,workbook,header, allColumnList,  MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.ExportSqlDetailDataService.sq", null, "上期", null));
                }

                rsCurr.close();
                rsPrev.close();
                statementForCurr.close();
                statementForPrev.close();
                connection.close();
                return null;
                } finally {
                    // closeQuietly in finally releases cursors and statements on both the normal
                    // and the exception path. The explicit closes above run only on the normal
                    // path.
                    JdbcUtil.closeQuietly(rsCurr);
                    JdbcUtil.closeQuietly(rsPrev);
                    JdbcUtil.closeQuietly(statementForCurr);
                    JdbcUtil.closeQuietly(statementForPrev);
                }
            }
        });
        // The workbook comes back in memory and unwritten; the caller persists it with
        // writeWorkbook.
        return workbook;
    }

    /**
     * 有主键情况下的写入sheet
     * @param rsCurr
     * @param rsPrev
     * @param run
     * @param workbook
     * @param header
     * @param mainKeyList
     * @param allKeyList
     * @throws SQLException
     */
    private void createSheetWithMainKey(ResultSet rsCurr, ResultSet rsPrev, boolean run, SXSSFWorkbook workbook, List<ThreeValues> header, List<BeehiveSqlIdCol> mainKeyList, List<BeehiveSqlIdCol> allKeyList) throws SQLException {
        // Sort-merge of two ordered result sets. The cursors advance independently; on each pass
        // the main keys are compared as strings in list order, and the first differing key decides
        // which side is smaller. Rows are paired correctly only when both queries are ordered
        // ascending by the main-key columns under the same string ordering.
        SXSSFSheet sheet = workbook.createSheet(MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.ExportSqlDetailDataService.dbjg", null, "对比结果", null));
        // Maps every column to null and stands in for the missing side of an unmatched row, so
        // writeOneRow colours those cells.
        Map<String, Object> blankMap = fillMapWithBlank(allKeyList);

        Set<String> numberFildes = getNumberColumnsByAllColumnList(allKeyList);
        //先创建header
        makeTitle(header, sheet);
        //循环主键value，一个一个比较
        boolean currMainValue = false;
        boolean prevMainValue = false;
        // Each hasResult flag tells whether its cursor is on a valid row; only next() updates
        // them.
        boolean hasResultCurr = rsCurr.next();
        boolean hasResultPrev = rsPrev.next();
        //本期和上期同时为空的时候
        if (!hasResultCurr && ! hasResultPrev){
            run = false;
        }
        int rowCount = 0;
        // Worked trace: current keys A, C and previous keys B, C. A<B writes A with a blank
        // previous side and moves current to C. B<C writes B with a blank current side and moves
        // previous to C. C equals C writes both and moves both cursors, which ends the loop after
        // 3 data rows.
        while (run) {
            // Equal key values fall through to the next key column. Only when all keys are equal
            // is neither flag set, and then the two rows are paired. Once one side is exhausted,
            // the other side's row always counts as the smaller one. Null keys compare as "".
            for (int i = 0; i < mainKeyList.size(); i++) {
                BeehiveSqlIdCol beehiveSqlIdCol = mainKeyList.get(i);
                String colName = beehiveSqlIdCol.getSqlColName();
                String value1 = "";
                if(hasResultCurr){
                    value1 = StringUtil.nvl(rsCurr.getString(colName));
                }

                String value2 = "";
                if(hasResultPrev){
                    value2 = StringUtil.nvl(rsPrev.getString(colName));
                }
                if (hasResultCurr && !hasResultPrev) {
                    currMainValue = true;
                    break;
                }
                if (hasResultPrev && !hasResultCurr) {
                    prevMainValue = true;
                    break;
                }

                if (hasResultPrev && hasResultCurr) {
                    if (value1.compareTo(value2) < 0) {
                        currMainValue = true;
                        break;
                    }

                    if (value2.compareTo(value1) < 0) {
                        prevMainValue = true;
                        break;
                    }
                }
            }
            Map<String, Object> currDataMap = null;
            Map<String, Object> prevDataMap = null;
            // Paired case: both rows are read before both cursors move.
            if (!currMainValue && !prevMainValue) {
                currDataMap = extractData(allKeyList, rsCurr);
                prevDataMap = extractData(allKeyList, rsPrev);
                hasResultCurr = rsCurr.next();
                hasResultPrev = rsPrev.next();
            }

            // At most one of the two flags is set per pass, because the key loop breaks on the
            // first one; each flag is cleared once used.
            if (currMainValue) {
                currDataMap = extractData(allKeyList, rsCurr);
                prevDataMap = blankMap;
                currMainValue = false;
                // 如果数据集未结束，移动指针
                if (hasResultCurr) {
                    hasResultCurr = rsCurr.next();
                }
            }

            if (prevMainValue) {
                prevDataMap = extractData(allKeyList, rsPrev);
                currDataMap = blankMap;
                prevMainValue = false;
                // 如果数据集未结束，移动指针
                if (hasResultPrev) {
                    hasResultPrev = rsPrev.next();
                }
            }
            //每行返回的是放在map中的，需要将这个map中的数据读取出来，然后放到行里面去
            rowCount++;
            writeOneRow(workbook, sheet, rowCount, currDataMap, prevDataMap, header, numberFildes);

            if (!hasResultCurr && !hasResultPrev) {
                run = false;
            }
        }
    }

    /**
     * 为了对导出的excel文件进行优化，根据sql返回的结果集来返回数字显示
     * @param allColumnList
     * @return
     */
    private Set<String> getNumberColumnsByAllColumnList(List<BeehiveSqlIdCol> allColumnList) {
        // A type of "N" in any letter case marks a numeric column, and those cells are written as
        // numbers instead of text. A null type counts as text.
        Set<String> numberColumns = new HashSet<>();

        for (BeehiveSqlIdCol beehiveSqlIdCol : allColumnList) {
            if(null != beehiveSqlIdCol.getSqlColType() && "N".equals(beehiveSqlIdCol.getSqlColType().toUpperCase())){
                numberColumns.add(beehiveSqlIdCol.getSqlColName());
            }
        }
        return numberColumns;
    }

    /**
     * 导出单期数据的数据明细
     * @param reportId
     * @param dataDate
     * @param colId
     * @param rowId
     * @param completeSqlId
     * @param sql
     * @return
     */
    public SXSSFWorkbook getSXSSFWorkbookForOnePeriodData(final String reportId, final String dataDate, final String colId, final String rowId, String completeSqlId, final String sql) {

        Map<String, List<BeehiveSqlIdCol>> allKeysMap = null;
        if(completeSqlId.startsWith(reportId+":") && completeSqlId.split(":").length >=3){
            allKeysMap = makeBeehiveSqlIdCol(completeSqlId);
        }else{
            String[] completeParas = completeSqlId.split(":");
            String sqlId = completeParas[0];
            allKeysMap = getAllColumns(sqlId);
        }
        // Only allKey is used here. One period has nothing to merge against, so main keys only set
        // the "P" flag in the single header.
        final List<BeehiveSqlIdCol> allKeyList = allKeysMap.get("allKey");
        final  List<ThreeValues>  singleHeader = createTableHeader(allKeyList, true);
        /**
         * 创建workbook
         */
        final SXSSFWorkbook workbook = new SXSSFWorkbook();

        /**
         * 开始写入报表信息sheet
         */
        makeReportMsgSheet(reportId, dataDate, colId, rowId, workbook);

        JdbcSupportDAO.getJdbcTemplate().execute(new ConnectionCallback(){

            @Override
            public Object doInConnection(Connection connection) throws SQLException, DataAccessException {

                Statement statementForCurr = null;

                ResultSet rsCurr = null;

                try {
                    statementForCurr = connection.createStatement();

                    // If the SQL produces no result set, the workbook keeps only the info sheet.
                    boolean hasCurrResult = statementForCurr.execute(sql);
                    //若本期没有数据就返回
                    if (!hasCurrResult ) {
                        return workbook;
                    }
                    rsCurr = statementForCurr.getResultSet();
                    createSheetWithNoMainKey(rsCurr, workbook,singleHeader, allKeyList,  MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.ExportSqlDetailDataService.bq", null, "本期", null));
                } finally {
                    JdbcUtil.closeQuietly(rsCurr);
                    JdbcUtil.closeQuietly(statementForCurr);
                }
                return workbook;
            }
        });
        return workbook;
    }

    /**
     * Builds the column list from a base-value definition. The string resolves to info whose
     * SOURCE_TABLE gives the table's display name. Each column of that table becomes one entry in
     * table order, with its series set to its index. A blank VALUE_TYPE defaults to "S", so only
     * columns typed "N" become numbers. No dictionary or main-key data is set, and mainKey is an
     * empty list.
     */
    private Map<String, List<BeehiveSqlIdCol>> makeBeehiveSqlIdCol(String baseValueInfoStr) {
        Map<String, List<BeehiveSqlIdCol>> allKeysMap = new HashMap<>();
        List<BeehiveSqlIdCol>  allKey = new ArrayList<>();

        Map<String, Object> baseValueInfo = baseValueService.getBaseValueInfoByStr(baseValueInfoStr);
        String tableName = baseValueService.getTableNameByChineseNameFromDataTableNotNull((String)baseValueInfo.get("SOURCE_TABLE"));
        List<Map<String, Object>> tableColsList = baseValueService.getTableColsList(tableName);
        // An empty column list yields an empty allKey, which gives sheets with an empty header and
        // empty rows.
        if(CollectionUtils.isNotEmpty(tableColsList)){
            for (int i =0 ; i< tableColsList.size(); i++){
                Map<String, Object> tableColMap = tableColsList.get(i);
                BeehiveSqlIdCol beehiveSqlIdCol = new BeehiveSqlIdCol();
                beehiveSqlIdCol.setSqlColCname((String) tableColMap.get("TABLE_COLUMN_NAME"));
                beehiveSqlIdCol.setSqlColName((String)tableColMap.get("TABLE_COLUMN_ID"));
                String valueType = (String) tableColMap.get("VALUE_TYPE");
                if(StringUtil.isBlank(valueType)){
                    valueType = "S";
                }
                beehiveSqlIdCol.setSqlColType(valueType);
                beehiveSqlIdCol.setSqlColSeries(new Long(i));
                allKey.add(beehiveSqlIdCol);
            }
        }
        allKeysMap.put("allKey",allKey);
        allKeysMap.put("mainKey",new ArrayList<BeehiveSqlIdCol>());
        return allKeysMap;
    }

    /**
     * 没有主键情况下的写入sheet,本期和上期数据各自分开放在不同的Sheet里面
     * @param rs
     * @param workbook
     * @param sheetName
     * @throws SQLException
     */
    private void createSheetWithNoMainKey(ResultSet rs, SXSSFWorkbook workbook, List<ThreeValues>  singleheader, List<BeehiveSqlIdCol> allKeyList,  String sheetName) throws SQLException {

        // Header goes to row 0 and each record to the next row, starting at 1. A null value
        // becomes "". Where a column has a dictionary and the value is not blank, the cached
        // entry's "value" replaces the code; codes with no entry are kept. Cells follow the header
        // order, not the result-set column order.
        SXSSFSheet  sheet = workbook.createSheet(sheetName);

        int rowCount = 0;
        //先创建本期的title
        makeTitle(singleheader, sheet);
        Set<String> numberFildes = getNumberColumnsByAllColumnList(allKeyList);
        while (rs.next()){
            Map<String, Object> oneRowResult =  new LinkedHashMap<String, Object>();
            for(BeehiveSqlIdCol beehiveSqlIdCol : allKeyList){
                String colName = beehiveSqlIdCol.getSqlColName();
                String colCName = beehiveSqlIdCol.getSqlColCname();
                String dictInfo = beehiveSqlIdCol.getSqlDictInfo();
                // Values are read by column name, so the SQL must return column labels matching
                // getSqlColName.
                String value = rs.getString(colName)==null? "":rs.getString(colName);
                //若果字段中文名为空，就用字段英文名称
                if(StringUtil.isBlank(colCName)){
                    colCName = colName;
                }
                //若果字段中存在数据字典，就将value翻译成中文
                if (StringUtil.isNotBlank(dictInfo) && (StringUtil.isNotBlank(value))) {
                    boolean bCon =  null != dictionaryService.getDictMapFromCache(dictInfo).get(value);
                    if(bCon){
                        value = (String) ((Map)dictionaryService.getDictMapFromCache(dictInfo).get(value)).get("value");
                    }
                }

                oneRowResult.put(colName,value);
            }
            rowCount++;
            SXSSFRow row = sheet.createRow(rowCount);
            for(int i=0; i<singleheader.size(); i++){
                ThreeValues<String,String,String> key = singleheader.get(i);
                String colName = key.getV2();
                // The header's column name may carry a tab and a dictionary id; makeDictInfo
                // strips that suffix to find the stored value.
                String value = makeDictInfo(oneRowResult, colName);
                SXSSFCell cell = row.createCell(i);
                // A blank numeric value is written as 0. Non-numeric text in a column typed "N"
                // makes parseDouble throw NumberFormatException, which stops the export at that
                // cell.
                if(null != numberFildes && numberFildes.contains(colName)){
                    if(StringUtils.isBlank(value)){// 空值按0处理
                        value = "0";
                    }
                	cell.setCellValue(Double.parseDouble(value));
                }else{
                	cell.setCellValue(new XSSFRichTextString(value));
                }
            }
        }
    }

    /**
     * 如果字段有数据字典，就组装翻译字典名称
     * @param oneRowResult
     * @param colName
     * @return
     */
    private String makeDictInfo(Map<String, Object> oneRowResult, String colName) {
        // Splits the "name\tdictId" form built by createTableHeader. For example, "BRANCH\tD01"
        // reads "BRANCH" from the row and translates it through dictionary "D01", while "AMT" has
        // no tab and is returned as stored. A lookup with no entry throws inside the try and
        // leaves the value unchanged.
        String dictInfo ="";
        String value ="";
        if(colName.contains("\t")){
            dictInfo = colName.split("\t")[1];
            colName = colName.split("\t")[0];
        }
        value = oneRowResult.get(colName)==null?"":oneRowResult.get(colName).toString();
        if(StringUtil.isNotBlank(dictInfo)){
        	try{// 字典中取不到时保留原值
        		value = (String)((Map)dictionaryService.getDictMapFromCache(dictInfo).get(value)).get("value");
        	}catch(Exception e){
        	}
        }
        return value;
    }

    /**
     * 创建Title
     * @param list
     * @param sheet
     */
    private void makeTitle(List<ThreeValues> list, SXSSFSheet sheet){
        // Each call creates a new bold, centred style, so every sheet title adds one style and one
        // font to the workbook.
        CellStyle headstyle = sheet.getWorkbook().createCellStyle();
        Font headfont = sheet.getWorkbook().createFont();
        headfont.setBold(true);
        headstyle.setFont(headfont);
        headstyle.setAlignment(HorizontalAlignment.CENTER);

        SXSSFRow rowCaption = sheet.createRow(0);
        for(int c = 0; c<list.size(); c++){
            ThreeValues<String,String,String> key = list.get(c);
            SXSSFCell cell = rowCaption.createCell(c);
            // V3 of each header entry is the caption shown in the title row.
            cell.setCellValue(new XSSFRichTextString(key.getV3()));
            cell.setCellStyle(headstyle);
        }
    }

    /**
     * Writes one merged comparison row. Each header entry names a column and whether to show its
     * current value, its previous value, or (flag "P") the key. The cell's colour comes from the
     * checks below.
     */
    private void writeOneRow(SXSSFWorkbook wb, SXSSFSheet sheet, int rowCount, Map<String, Object> currDataMap, Map<String, Object> prevDataMap, List<ThreeValues> header, Set<String> numberFildes) {
        boolean allCellColor = false; // 出现缺失数据后，本行之后的单元格都设置填充颜色
        //生成一行
        SXSSFRow row = sheet.createRow(rowCount);
        for(int i=0; i<header.size(); i++){
            String value = "";
            CellStyle cellStyle = null;
            ThreeValues<String,String,String> threeValues = header.get(i);
            //主键标记，P，curr，prev
            String mainKeyFlag = threeValues.getV1();
            //字段的english名称
            String colName = threeValues.getV2();
            //字段的数据字典
            String dictInfo = "";
            if(colName.contains("\t")){
                dictInfo = colName.split("\t")[1];
                colName = colName.split("\t")[0];
            }
            SXSSFCell cell = row.createCell(i);

            // blankMap entries and database nulls both read as null here. The assignments run in
            // order and the later one wins: grey when the current side is missing, then green when
            // the previous side is missing, then red for a non-key column whose texts differ. For
            // example, a column null on both sides ends green, and a column present only in
            // current ends red.
            if(currDataMap.get(colName) == null) {
                cellStyle = getColorStyle(wb, IndexedColors.GREY_25_PERCENT.getIndex());
                allCellColor = true;
            }

            if(prevDataMap.get(colName) == null) {
                cellStyle = getColorStyle(wb, IndexedColors.GREEN.getIndex());
                allCellColor = true;
            }
            // Key values match when the rows are paired; for a one-sided row, the current value is
            // used unless blank, otherwise the previous one.
            if("P".equals(mainKeyFlag)){
                value = (String) currDataMap.get(colName);
                if(StringUtil.isBlank(value)){
                    value = (String) prevDataMap.get(colName);
                }
            }else{
                String currValue = currDataMap.get(colName)==null? "":currDataMap.get(colName).toString();
                String prevValue = prevDataMap.get(colName)==null?"":prevDataMap.get(colName).toString();
                // Values are compared as raw text before dictionary translation, so "1.0" and "1"
                // count as different.
                if(!currValue.equals(prevValue)){
                    cellStyle = getColorStyle(wb, IndexedColors.RED.getIndex());
                    cell.setCellStyle(cellStyle);
                }

                if("curr".equals(mainKeyFlag)){
                    value  = currValue;
                }else{
                    value = prevValue;
                }
            }


            // Once any column in this row was missing on either side, every later cell in the row
            // gets its own computed style assigned.
            if(allCellColor) {
                cell.setCellStyle(cellStyle);
            }

            // The value is translated only when the code has an entry in the cached dictionary.
            if(StringUtil.isNotBlank(dictInfo) && StringUtil.isNotBlank(value)){
                Object dictEntry = dictionaryService.getDictMapFromCache(dictInfo).get(value);
                if(null != dictEntry){
                    value = (String)((Map)dictEntry).get("value");
                }
            }
            // Same number rule as the single-period sheet: blank becomes 0, and other text must
            // parse as a double.
            if(null != numberFildes && numberFildes.contains(colName)){
                if(StringUtils.isBlank(value)){// 空值按0处理
                    value = "0";
                }
                cell.setCellValue(Double.parseDouble(value));
            }else{
                cell.setCellValue(new XSSFRichTextString(value));
            }
        }
    }

    /**
     * Styles are cached per workbook and keyed by colour index. Each colour's style
     * is created once per workbook and reused on later calls.
     */
    private synchronized CellStyle getColorStyle(SXSSFWorkbook wb, short colorIndex) {
        // A style belongs to the workbook that created it, so caching per workbook keeps a style
        // from one workbook off the cells of another.
        Map<String, CellStyle> colorStyle = workbookColorStyles.get(wb);
        if (colorStyle == null) {
            colorStyle = new HashMap<>();
            workbookColorStyles.put(wb, colorStyle);
        }
        String colorKey = String.valueOf(colorIndex);
        CellStyle contentCellStyle= null;
        if(!colorStyle.containsKey(colorKey)) {
            contentCellStyle = wb.createCellStyle();
            contentCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            contentCellStyle.setFillForegroundColor(colorIndex);
            colorStyle.put(colorKey, contentCellStyle);
        } else{
            contentCellStyle = colorStyle.get(colorKey);
        }
        return contentCellStyle;
    }

    /**
     * 生成表头
     * @param isSingle 是否生成单表的表头（只有本期或者上期），true生成单表表头，false生成双表表头
     * @return 表头
     */
    private List<ThreeValues> createTableHeader(List<BeehiveSqlIdCol> allKeyList, boolean isSingle){
        // Entries are (flag, column name with an optional tab and dictionary id, caption); a blank
        // caption falls back to the column name. In the double header, key column BR captioned
        // "Branch" gives one ("P","BR","Branch"), and non-key AMT captioned "Amount" gives
        // ("curr","AMT","Amount_@"+current label) followed by ("prev","AMT","Amount_@"+previous
        // label). The single header gives one "N" or "P" entry per column.
        List<ThreeValues> header = new LinkedList<ThreeValues>();
        for(BeehiveSqlIdCol beehiveSqlIdCol: allKeyList){
            String cname = beehiveSqlIdCol.getSqlColCname();
            String colName = beehiveSqlIdCol.getSqlColName();
            String dictInfo = beehiveSqlIdCol.getSqlDictInfo();
            String mainKeyFlag  = beehiveSqlIdCol.getSqlColMainKey();
            if(StringUtil.isBlank(cname)){
                cname = colName;
            }
            if(StringUtil.isNotBlank(dictInfo)){
                colName = colName + "\t" +  dictInfo;
            }

            if(isSingle){
                ThreeValues<String,String,String> threeValues = new ThreeValues<String,String,String>("N", colName, cname );
                if("Y".equals(mainKeyFlag)){
                    threeValues.setV1("P");
                }
                header.add(threeValues);
                continue;
            }
            ThreeValues<String,String,String> t1 = new ThreeValues<String,String,String>("curr", colName, cname+"_@"+MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.ExportSqlDetailDataService.bq", null, "本期", null));
            ThreeValues<String,String,String> t2 = new ThreeValues<String,String,String>("prev", colName, cname+"_@"+MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.ExportSqlDetailDataService.sq", null, "上期", null));
            if ("Y".equals(mainKeyFlag)) {
                t1.setV1("P");
                t1.setV3(cname);
                header.add(t1);
                continue;
            }

            header.add(t1);
            header.add(t2);
        }
        return header;
    }

    /**
     * 从结果集中读取存入map中
     * @param allKeyList
     * @param rs
     * @return
     */
    private Map<String, Object> extractData(List<BeehiveSqlIdCol> allKeyList, ResultSet rs){
        // Holds the raw string values by column name. A column whose read fails prints its stack
        // trace and is left out, which writeOneRow treats like a null value. A null result set
        // gives an empty map.
        Map<String, Object>  resultMap = new HashMap<>();
        if(rs != null) {
            for(BeehiveSqlIdCol beehiveSqlIdCol : allKeyList){
                String column = beehiveSqlIdCol.getSqlColName();
                try {
                    resultMap.put(column, rs.getString(column));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return resultMap;
    }

    /**
     * 从结果集中读取存入map中
     * @param currentDataMap
     * @param prevDataMap
     * @param allKeys
     * @return
     */
    private Map<String, Object> putToResultMap(Map<String, Object> currentDataMap, Map<String, Object> prevDataMap, List<BeehiveSqlIdCol> allKeys){
        // Builds a map keyed by caption, in column order. Key columns appear once with the current
        // value; compare columns use caption+"_@"+period label; other columns use
        // caption+"_"+period label. Dictionary translation expects every non-blank code to have an
        // entry, since the chained get is not guarded.
        Map<String, Object>  resultMap = new LinkedHashMap<>();
         for(BeehiveSqlIdCol beehiveSqlIdCol:allKeys){
             String compareKey = beehiveSqlIdCol.getSqlCompareKey();
             String colName = beehiveSqlIdCol.getSqlColName();
             String colCName = beehiveSqlIdCol.getSqlColCname();
             String dictInfo = beehiveSqlIdCol.getSqlDictInfo();
             String mainKey = beehiveSqlIdCol.getSqlColMainKey();

             String currValue = currentDataMap.get(colName)==null? "" : currentDataMap.get(colName).toString();
             String prevValue = prevDataMap.get(colName)==null? "" : prevDataMap.get(colName).toString();
             if(StringUtil.isBlank(colCName)){
                 colCName = colName;
             }

             if(StringUtil.isNotBlank(dictInfo)){
                 if(StringUtil.isNotBlank(currValue)){
                     currValue = (String)((Map)dictionaryService.getDictMapFromCache(dictInfo).get(currValue)).get("value");
                 }
                 if(StringUtil.isNotBlank(prevValue)){
                     prevValue = (String)((Map)dictionaryService.getDictMapFromCache(dictInfo).get(prevValue)).get("value");
                 }
             }
             if("Y".equals(mainKey)){
                 resultMap.put(colCName, currValue);
                 continue;
             }
             //这部分的字段本期和上期对比
             if("Y".equals(compareKey)){
                 resultMap.put(colCName+"_@"+MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.ExportSqlDetailDataService.bq", null, "本期", null), currValue);
                 resultMap.put(colCName+"_@"+MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.ExportSqlDetailDataService.sq", null, "上期", null), prevValue);
                 continue;
             }
             resultMap.put(colCName+"_"+MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.ExportSqlDetailDataService.bq", null, "本期", null), currValue);
             resultMap.put(colCName+"_"+MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.ExportSqlDetailDataService.sq", null, "上期", null), prevValue);
        }
         return resultMap;
    }

    /**
     * 读取所有数据库select语句的字段
     * @param sqlId
     * @return
     */
    private Map<String, List<BeehiveSqlIdCol>> getAllColumns(String sqlId)  {
        // Loads the stored columns of a SQL id in mapper order. A name containing an alias is
        // upper-cased and replaced by the alias, so "t.amt as amount" becomes "AMOUNT"; a name
        // without " AS " keeps its stored case. Columns flagged "Y" are also collected as main
        // keys in the same order, which sets the key comparison order in the merge.
        Map<String, List<BeehiveSqlIdCol>> columnResult = new HashMap<>();

        List<BeehiveSqlIdCol> beehiveSqlIdColList = beehiveSqlIdColMapper.selectBySqlId(sqlId);
        List<BeehiveSqlIdCol> mainKey = new LinkedList<>();
        for(BeehiveSqlIdCol beehiveSqlIdCol: beehiveSqlIdColList){
            String colName = beehiveSqlIdCol.getSqlColName();
            colName = colName.toUpperCase();
            if(colName.contains(" AS ")) {
                colName = colName.substring(colName.indexOf(" AS ") + 4, colName.length()).trim();
                beehiveSqlIdCol.setSqlColName(colName);
            }
            if("Y".equals(beehiveSqlIdCol.getSqlColMainKey())){
                mainKey.add(beehiveSqlIdCol);
            }
        }
        columnResult.put("allKey",beehiveSqlIdColList);
        columnResult.put("mainKey",mainKey);
        return columnResult;
    }

    private Map<String, Object>  fillMapWithBlank(List<BeehiveSqlIdCol> allKeys){
        // A HashMap is used because it accepts null values; every column maps to null.
        Map<String, Object>  targetMap = new HashMap<>();
        for(BeehiveSqlIdCol beehiveSqlIdCol: allKeys){
            String colName = beehiveSqlIdCol.getSqlColName();
            targetMap.put(colName, null);
        }
        return targetMap;
    }


    public String getBeehiveSqlIdFileName(String completeSqlId, String fileNamePostFix){
        // Only the part before the first colon is the SQL id. An undefined id raises
        // JesMetaDataDefineException; otherwise the name is the short name, "_", then the postfix.
        String sqlId = (completeSqlId.split(":"))[0];
        BeehiveSqlId  beehiveSqlId = beehiveSqlIdMapper.selectByPrimaryKey(sqlId);
        if(null == beehiveSqlId){
            throw new JesMetaDataDefineException("sqlId:["+sqlId+"]未定义");
        }
        return  beehiveSqlId.getSqlShortName() + "_" + fileNamePostFix;
    }



    public void writeWorkbook(Workbook wb,  Map<String, String> fileNameMap, String fileName) {
        // The temp file gets a random 32-hex-character name, so concurrent exports do not clash on
        // disk, and ".xlsx" is added to both names. Failures are logged and add no map entry, so
        // the zip then lacks that file.
        String tempName = UUID.randomUUID().toString().replace("-", "") + ".xlsx";
        fileName = fileName  +".xlsx";
        try (FileOutputStream fos = new FileOutputStream(EXPORT_PATH_NAME + tempName)) {
            wb.write(fos);
            // The name pair is recorded only after the write succeeded.
            fileNameMap.put(tempName, fileName);
            fos.close();
        } catch (Exception e) {
            logger.error("数据导出写入临时文件失败：", e);
        }
    }

    public void writeZipFile(HttpServletResponse response,  Map<String, String> fileNameMap) {
        //打包文件
        ZipOutputStream zipOutputStream = null;
        try {
            // Writes straight into the response body; GBK sets the encoding of the entry names.
            zipOutputStream = new ZipOutputStream(response.getOutputStream());
            zipOutputStream.setEncoding("GBK");
        } catch (IOException e) {
            e.printStackTrace();
        }




        // Each archive entry takes the display name, and writeZipEntry receives the temp name for
        // the content. Entry order follows the map's iteration order.
        for(Map.Entry<String, String> entry:  fileNameMap.entrySet()){
            String tempName = entry.getKey();
            String fileName = entry.getValue();
            ZipEntry zipEntry = new ZipEntry(fileName);
            excelExportService.writeZipEntry(tempName, zipOutputStream, zipEntry);
        }
        try {
            // Closing finishes the archive on the response stream.
            zipOutputStream.flush();
            zipOutputStream.close();
        } catch (IOException e) {
            logger.error("导出数据失败：",  e);
        }
    }


    private void makeReportMsgSheet(String reportId, String dataDate, String colId, String rowId, SXSSFWorkbook workbook) {
        // Created before any data sheet, so it is always the first sheet. The report is looked up
        // by reportId and dataDate, and colId and rowId must exist in its definition, because
        // their names are read without checks.
        SXSSFSheet sheet = workbook.createSheet( MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.ExportSqlDetailDataService.sjbbxx", null, "数据报表信息", null));
        Report report = reportService.getReport(reportId, dataDate);
        String reportName = report.getReportName();
        ReportDefine reportDefine = report.getReportDefine();
        Col col = reportDefine.getCols().get(colId);
        Row row = reportDefine.getRows().get(rowId);

        // One bold style is shared by the labels and the values.
        CellStyle headstyle = sheet.getWorkbook().createCellStyle();
        Font headfont = sheet.getWorkbook().createFont();
        headfont.setBold(true);
        headstyle.setFont(headfont);

        // Six fixed rows, 0 to 5: report name, data date, row name, column name, report id and row
        // id.
        makeReportMsgRow(sheet, 0,  MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.ExportSqlDetailDataService.bbmc", null, "报表名称：", null), reportName, headstyle);
        makeReportMsgRow(sheet, 1,  MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.ExportSqlDetailDataService.sjrq", null, "数据日期：", null), dataDate, headstyle);
        makeReportMsgRow(sheet, 2,  MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.ExportSqlDetailDataService.hmc", null, "行名称：", null), row.getRowName(), headstyle);
        makeReportMsgRow(sheet, 3,  MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.ExportSqlDetailDataService.lmc", null, "列名称：", null), col.getColName(), headstyle);
        makeReportMsgRow(sheet, 4,  MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.ExportSqlDetailDataService.bbid", null, "报表Id：", null), reportId, headstyle);
        makeReportMsgRow(sheet, 5,  MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.ExportSqlDetailDataService.hid", null, "行Id：", null), rowId, headstyle);
    }

    private void makeReportMsgRow(SXSSFSheet sheet, int rowNumber, String title, String value, CellStyle headstyle) {
        // Column 0 holds the label and column 1 the value.
        SXSSFRow rowReportName = sheet.createRow(rowNumber);
        SXSSFCell cellTitle = rowReportName.createCell(0);
        cellTitle.setCellValue(new XSSFRichTextString(title));
        cellTitle.setCellStyle(headstyle);

        SXSSFCell cellValue = rowReportName.createCell(1);
        cellValue.setCellValue(new XSSFRichTextString(value));
        cellValue.setCellStyle(headstyle);
    }


    public String getReportColName(String reportId, String bankId, String dataDate, String rowId, String colId){
        // Builds "reportName-rowName(bankId-dataDate)". Only the report name, row name, bank id
        // and date appear in the result.
        Report report = reportService.getReport(reportId, dataDate);
        String reportName = report.getReportName();
        ReportDefine reportDefine = report.getReportDefine();
        Col col = reportDefine.getCols().get(colId);
        Row row = reportDefine.getRows().get(rowId);
        return reportName + "-" + row.getRowName() +"(" + bankId + "-" + dataDate +")";
    }

    public String getExportFileName(String completeSqlId, String fileNamePostFix, boolean isBaseValue){
        // isBaseValue decides how completeSqlId is read: as a whole base-value info string, or
        // with its first colon segment as a SQL id.
        if(isBaseValue){
          return getBaseValueFileName(completeSqlId, fileNamePostFix);
        }else{
          return getBeehiveSqlIdFileName(completeSqlId, fileNamePostFix);
        }
    }
    private String getBaseValueFileName(String baseValueInfoStr, String fileNamePostFix) {
            // The name is BASE_VALUE_NAME, then "_", then the postfix.
            Map<String, Object> baseValueInfo = baseValueService.getBaseValueInfoByStr(baseValueInfoStr);
            return (String)baseValueInfo.get("BASE_VALUE_NAME") + "_" + fileNamePostFix;
    }

}
