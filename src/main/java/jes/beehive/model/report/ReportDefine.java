/*
 * Builds the in-memory definition of one report from its design records. Rows and columns are
 * keyed by id in input order, one Cell is made per row–column pair with its unit, precision, type,
 * read-only flag, format, in-report flag and department resolved, and formulas are registered by
 * calculation type and attached to those cells. The constructor must run setRows, setCols,
 * setCells and setFormulas in that order, because placing formulas looks up cells and walks the
 * row and column lists. Cells can be found both by id pair and by real row/column number, and the
 * number index drives the neighbour lookups. A static table maps column numbers to Excel-style
 * letters.
 */
package jes.beehive.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.design.Caliber;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.DeptCell;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.FormulaKey;
import jes.beehive.entity.design.Row;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellKey;
import jes.ioc.s.beehive.ReportService;
import jes.pub.runtime.JesMetaDataDefineException;
import jes.utils.BeanUtil;
import jes.utils.StringUtils;

import org.apache.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.util.CollectionUtils;

public class ReportDefine  implements Serializable{
	@Override
	public String toString() {
		return "ReportDefine [caliber=" + caliber + ", maxCols=" + maxCols
				+ "]";
	}
	private static final Logger logger = Logger.getLogger(ReportDefine.class);
	private static final long serialVersionUID = -1437631168288607271L;
	
	/**
	 * 报表口径
	 */
	private Caliber caliber;
	
	/**
	 * 行
	 */
	private LinkedHashMap<String, Row> rows = new LinkedHashMap<String, Row>();
	
	/**
	 * 列
	 */
	private LinkedHashMap<String, Col> cols = new LinkedHashMap<String, Col>();
	
	/**
	 * 报表最大列号
	 */
	private int maxCols = -1;
	/**
	 * 单元格
	 */
	private Map<CellKey, Cell> cells = new HashMap<CellKey, Cell>(); 
	
	/**
	 * 单元格
	 */
	private Map<CellKey, Cell> numKeyOfCells = new HashMap<CellKey, Cell>(); 
	
	/**
	 * 公式   key:["init"(初始值)、"calc"（计算值）、"total"(汇总值)]
	 */
	private Map<String, Map<FormulaKey, Formula>> formulas = new HashMap<String, Map<FormulaKey, Formula>>(); 
	
	/**
	 * Set only by setCols, to true when at least one column has type ALYOL; setAlyolCols leaves it
	 * unchanged.
	 */
	private Boolean hasAlyolCol=Boolean.FALSE;
	
	/**在线分析列**/
	private LinkedHashMap<String, Col> alyolCols=new LinkedHashMap<String, Col>(); 
	
	private ReportService reportService;
	
	/**
	 * formulaList is changed in place: setFormulas removes from it every formula that has both a
	 * row and a column id, so the list must support Iterator.remove.
	 */
	public ReportDefine(jes.beehive.entity.design.Report report,Caliber caliber, List<Row> rowList, List<Col> colList,
			List<jes.beehive.entity.design.Cell> cellList, List<Formula> formulaList, List<DeptCell> deptCellList,
			ReportService reportService) {
		super();
		this.caliber = caliber;
		setRows(rowList);
		setCols(colList);
		// setCells must run before setFormulas, because each formula is checked against cells and
		// dropped when its cell is missing or not in the report.
		setCells(report,rowList, colList, cellList, deptCellList);
		setFormulas(formulaList, rowList, colList);
		this.reportService = reportService;
	}

	/**
	 * Works in three passes. Single-cell formulas are registered first and then attached to their
	 * cells. Next, a formula with a blank column id is copied to every column of its row, and one
	 * with a blank row id to every row of its column. For init, calc, total and calc_reports this
	 * means a cell-specific formula wins over a row- or column-wide one. Last, calc formulas
	 * replace total formulas on the same cell.
	 */
	public void setFormulas(List<Formula> formulaList,
			Collection<Row> rowList, Collection<Col> colList) {
		/**
		 * 首先处理包含行号和列号的公式
		 */
		Iterator<Formula> it=formulaList.iterator();
		while(it.hasNext()){
			Formula formula=it.next();
			if(!StringUtils.isEmpty(formula.getColId()) && !StringUtils.isEmpty(formula.getRowId())){
				putFormula(formula);
				// Removing here leaves only row-wide and column-wide formulas in the list for the
				// third pass.
				it.remove();
			}
		}
		
		/**
		 * 将已登记的公式挂到对应的单元格上
		 */
		for (Map.Entry<String, Map<FormulaKey, Formula>> entry : formulas.entrySet()) {
			String key = entry.getKey();
			Map<FormulaKey, Formula> value = entry.getValue();
			for (Formula formula : value.values()) {
				Cell cell = getCell(formula.getRowId(), formula
						.getColId());
				if (cell != null && cell.isInReport()) {
					cell.putFormula(formula, key);
				}
			}
		}
		
		for (Formula formula : formulaList) {
			if (StringUtils.isEmpty(formula.getColId())) {
				// 向整行添加公式
				for (Col col : colList) {
					putRowOrColFormula(formula, formula.getRowId(), col.getColId());
				}
			} else if (StringUtils.isEmpty(formula.getRowId())) {
				// 向整列添加公式
				for (Row row : rowList) {
					putRowOrColFormula(formula, row.getRowId(), formula.getColId());
				}
			}
		}
		calcReplaceSumFormula();
	} 
	
	/** 
	 * 判定公式是否已存在，如果已存在就不处理了
	 * @param formula
	 */
	private void putRowOrColFormula(Formula formula, String rowId, String colId) {
		Cell cell = cells.get(new CellKey(rowId, colId));
		if (null != cell && cell.isInReport()) {
			String calcType = formula.getCalcType();
			if (!ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_INIT
					.equals(calcType)
					&& !ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_CALC
							.equals(calcType)
					&& !ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_SUM
							.equals(calcType)
					// 跨报表公式不能向整行或者整列添加
					&& !ReportGlobalConfig.REPORT_FORMULA_TYPE_CALC_REPORTS
							.equals(calcType)) {
				// A copy is needed because one source formula is spread over many cells, and each
				// copy carries its own row and column id.
				Formula newformula = new Formula();
				BeanUtil.copyProperties(formula, newformula);
				newformula.setRowId(rowId);
				newformula.setColId(colId);
				//判断公式是否存在
				Map<FormulaKey, Formula> formulas = getFormulasByType(newformula.getCalcType());
				if (null == formulas || !formulas.containsKey(newformula)) {
					putFormula(newformula);
					cell.putFormula(newformula);
				}
			} else {
				List<Formula> formulas = cell.getFormulaByType(calcType);
				if (CollectionUtils.isEmpty(formulas)) {
					Formula newformula = new Formula();
					BeanUtil.copyProperties(formula, newformula);
					newformula.setRowId(rowId);
					newformula.setColId(colId);
					Map<FormulaKey, Formula> formulas1 = getFormulasByType(newformula.getCalcType());
					if (null == formulas1 || !formulas1.containsKey(newformula)) {
						putFormula(newformula);
						cell.putFormula(newformula);
						// Mirrors putFormula(Formula): a calc formula is also kept on the cell
						// under verify.
						if(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_CALC
								.equals(calcType)){
							cell.putFormula(newformula, ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_VERIFY);
						} 
					}
				}
			}
		}
	}

	/**
	 * 处理一般情况，如果同时存在计算公式和汇总公式，计算公式优先级最高， 所以要删除已经存在的汇总公式，使用计算公式
	 */
	private void calcReplaceSumFormula() {
		Map<FormulaKey, Formula> calcFormulas = formulas
				.get(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_CALC);
		// Without calc formulas there is nothing to override.
		if (null == calcFormulas) {
			return;
		}
		Map<FormulaKey, Formula> sumFormulas = formulas
				.get(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_SUM);
		for (Map.Entry<FormulaKey, Formula> entry : calcFormulas.entrySet()) {
			FormulaKey formulaKey = entry.getKey();
			CellKey key = new CellKey(formulaKey.getRowId(), formulaKey.getColId());
			Cell cell = cells.get(key);
			if (null != cell && cell.isInReport()) {
				List<Formula> cellSumformulas = cell.getFormulaByType(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_SUM);
				// 删除通过行计算出来的汇总公式
				if (!CollectionUtils.isEmpty(cellSumformulas)) {
					for (Formula cellSumformula : cellSumformulas) {
						sumFormulas.remove(cellSumformula);
					}
					cellSumformulas.clear();
				}
				Formula formula = entry.getValue();
				putFormula(formula, ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_SUM);
				cell.putFormula(formula, ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_SUM);
			}
		}
	}

	/**
	 * Registers under the formula's own type; calc formulas are also registered under verify.
	 */
	private void putFormula(Formula formula) {
		String calcType = formula.getCalcType();
		putFormula(formula, calcType);
		if (ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_CALC.equals(calcType)) {
			putFormula(formula, ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_VERIFY);
		}
	}
	
	/**
	 * 按指定的公式类型登记公式
	 */
	private void putFormula(Formula formula,String calcType) {
		Cell cell = cells.get(new CellKey(formula.getRowId(), formula.getColId()));
		if(null == cell){
			String msg = "公式包含单元格未定义:" + getCaliber().getReportId() + "["+ formula.getRowId() + "][" + formula.getColId() + "],公式["+ formula.getContent()+"]";
			logger.error(msg,new JesMetaDataDefineException(msg + "公式定义错误:" + getCaliber()));
		}else if (cell.isInReport()) {
			Map<FormulaKey, Formula> cellF = null;
			if (formulas.containsKey(calcType)) {
				cellF = formulas.get(calcType);
			} else {
				cellF = new HashMap<FormulaKey, Formula>();
				formulas.put(calcType, cellF);
			}
			FormulaKey fmlKey = new FormulaKey();
			// The key is filled from the formula's matching properties, so whether two keys are
			// equal depends on FormulaKey, not on Formula.
			BeanUtils.copyProperties(formula, fmlKey);
			cellF.put(fmlKey, formula);
		}
	}

	/**
	 * Makes a cell for every row–column pair, even where there is no cell record, so cells holds
	 * rows × columns entries. Unit and precision use -1 for unset. They are overridden in the
	 * order column, row, cell record, and only then fall back to the report's base unit and
	 * precision. Example: column unit 3, row unit -1 and cell unit 4 give 4; if all three are -1,
	 * report.getBaseUnit() is used.
	 */
	private void setCells(jes.beehive.entity.design.Report report, List<Row> rowList,
			List<Col> colList, List<jes.beehive.entity.design.Cell> cellList,
			List<DeptCell> deptCellList) {
		Map<CellKey, jes.beehive.entity.design.Cell> tempCells = new HashMap<CellKey, jes.beehive.entity.design.Cell>();
		Map<CellKey, DeptCell> tempDeptCells = new HashMap<CellKey, DeptCell>();
		// 单元格
		for (jes.beehive.entity.design.Cell cell : cellList) {
			tempCells.put(new CellKey(cell.getRowId(),
					cell.getColId()), cell);
		}
		// 填报部门
		for (DeptCell cell : deptCellList) {
			tempDeptCells.put(new CellKey(cell.getRowId(),
					cell.getColId()), cell);
		}

		for (Row row : rowList) {
			for (Col col : colList) {
				int unit = col.getUnit();
				String dataType = null;
				String readOnly = null;
				String viewFormat = null;
				// Cells are in the report by default; a cell record replaces this with its own
				// inReport value.
				String inReport = "Y";
				String deptId = null;
				int precisionNum = col.getPrecisionNum();
				if (-1 != row.getUnit() && unit != row.getUnit()) {
					unit = row.getUnit();
				}
				if (-1 != row.getPrecisionNum() && precisionNum != row.getPrecisionNum()) {
							precisionNum = row.getPrecisionNum();
				}
				CellKey key = new CellKey(row.getRowId(),
						col.getColId());
				
				// 单元格
				jes.beehive.entity.design.Cell cellInfo = tempCells.get(key);
				if (null != cellInfo) {
					dataType = cellInfo.getDataType();
					readOnly = cellInfo.getReadOnly();
					viewFormat = cellInfo.getViewFormat();
					inReport = cellInfo.getInReport();
					
					if(cellInfo.getPrecisionNum() != -1 && precisionNum != cellInfo.getPrecisionNum()){
							precisionNum = cellInfo.getPrecisionNum();
					}
					if (cellInfo.getUnit() != -1 && unit != cellInfo.getUnit()) {
						unit = cellInfo.getUnit();
					}
				}
				// 填报部门
				DeptCell dpetCellInfo = tempDeptCells.get(key);

				if (null != dpetCellInfo) {
					deptId = dpetCellInfo.getDeptId();
				}
				if(-1 == precisionNum){
						precisionNum = report.getPrecisionNum();
				}
				
				if(-1 == unit){
					unit = report.getBaseUnit();
				}
			
				Cell cell = new Cell(row.getRowId(),col.getColId(), row.getRealRowNum(), col.getRealColNum(),precisionNum,unit);
				cell.setDataType(compareCellAttr(col.getDataType(),
						row.getDataType(), dataType));
				cell.setReadOnly(compareCellAttr(col.getReadOnly(),
						row.getReadOnly(), readOnly));
				cell.setViewFormat(compareCellAttr(col.getViewFormat(),
						row.getViewFormat(), viewFormat));
				cell.setInReport(inReport);
				cell.setDeptId(deptId);
				cells.put(key, cell);
				// The number index expects real row/column numbers to be unique; if two cells
				// share a number pair, only the later one is kept here, while both stay in cells.
				numKeyOfCells.put(new CellKey(cell.getRowNum(), cell.getColNum()), cell);
			}
		}
	}
	
	/**
	 * 比较行、列和单元格中固定的单元格属性 
	 * 比较顺序为:col->row->cell
	 * @param colAttr
	 * @param rowAttr
	 * @param cellAttr
	 * @return
	 */
	private String compareCellAttr(String colAttr,String rowAttr,String cellAttr){
		String attr = colAttr;
		//是否和行数据相同
		if (StringUtils.isNotBlank(rowAttr)
				&& !StringUtils.equals(attr, rowAttr)) {
			attr = rowAttr;
		}
		// 是否和单元数据相同
		if (StringUtils.isNotBlank(cellAttr)
				&& !StringUtils.equals(attr, cellAttr)) {
			attr = cellAttr;
		}
		return attr;
	}

	/**
	 * maxCols ends as the real number of the last column in list order, and getNextCol uses it as
	 * its upper bound; it is the largest number only if colList is ordered by it. An empty list
	 * leaves maxCols at -1.
	 */
	private void setCols(List<Col> colList) {
		cols = new LinkedHashMap<String, Col>();
		for(Col col : colList) {
			cols.put(col.getColId(), col);
			maxCols = col.getRealColNum();
			if("ALYOL".equals(col.getColType())) {//在线快速分析列
				alyolCols.put(col.getColId(), col);
			}
		}
		hasAlyolCol=(0<alyolCols.size());
	}

	private void setRows(List<Row> rowList) {
		for(Row row : rowList) {
			rows.put(row.getRowId(), row);
		}
	}

	/**
	 * Returns null for an unknown id pair after logging an error with a
	 * JesMetaDataDefineException, so callers must check for null.
	 */
	public Cell getCell(String rowId,String colId) {
		Cell cell = cells.get(new CellKey(rowId, colId));
		if(cell == null){
			String msg = "单元格未定义:" + getCaliber().getReportId() + "["+ rowId + "][" + colId + "]";
			logger.error(msg,new JesMetaDataDefineException(msg + "报表定义错误:" + getCaliber()));
		} 
		return cell;
	}
	
	/**
	 * Looks up by real row and column number and logs like getCell(String,String), but the message
	 * reports the caliber id.
	 */
	public Cell getCell(int rowNum, int colNum) {
		Cell cell = numKeyOfCells.get(new CellKey(rowNum, colNum));
		if (null == cell) {
			String msg = "单元格未定义:" + getCaliber().getCaliberId() + "第["
					+ rowNum + "]行，第[" + colNum + "]列";
			logger.error(msg,new JesMetaDataDefineException(msg + "报表定义错误:" + getCaliber()));
		} 
		return cell;
	}

	/**
	 * Same lookup by number without logging, for checking whether a cell exists at a number pair.
	 */
	public Cell testCell(int rowNum, int colNum) {
		Cell cell = numKeyOfCells.get(new CellKey(rowNum, colNum));
		return cell;
	}

	public Caliber getCaliber() {
		return caliber;
	}

	public void setCaliber(Caliber caliber) {
		this.caliber = caliber;
	}
	

	/**
	 * Rows keep input order; throws NoSuchElementException when there are no rows.
	 */
	public Row getFirstRow() {
		return rows.values().iterator().next();
	}
	
	public Collection<Row> getRowValues() {
		return rows.values();
	}
	public Collection<Col> getColValues() {
		return cols.values();
	}

	public LinkedHashMap<String, Row> getRows() {
		return rows;
	}
	
	public Row getRow(String rowId) {
		return rows.get(rowId);
	}

	public Col getFirstCol() {
		return cols.values().iterator().next();
	}

	public LinkedHashMap<String, Col> getCols() {
		return cols;
	}
	
	public Col getCol(String colId) {
		return cols.get(colId);
	}
	
	/**
	 * Linear scan by real column number; returns null when no column matches.
	 */
	public Col getCol(int colNum) {
		Iterator<Col> it = cols.values().iterator();
		while(it.hasNext()) {
			Col col = it.next();
			if(col.getRealColNum() == colNum) {
				return col;
			}
		}
		return null;
	}

	public Map<CellKey, Cell> getCells() {
		return cells;
	}
	
	public  Map<CellKey, Cell> getNumKeyOfCells(){
		return this.numKeyOfCells;
	}

	public void setCells(Map<CellKey, Cell> cells) {
		this.cells = cells;
	}

	/**
	 * @return 全部的行列合法公式
	 */
	public Map<String, Map<FormulaKey, Formula>> getAllFormulas() {
		return formulas;
	}

	/**
	 * 取得指定类型的携带了相关单元格信息的公式
	 * @param type
	 * @return
	 */
	public Map<FormulaKey, Formula> getFormulasByType(String type) {
		return formulas.get(type);
	}

	public void setFormulas(Map<String, Map<FormulaKey, Formula>> formulas) {
		this.formulas = formulas;
	}

	/**
	 * 将指定类型的行列公式转换为以行号为key的映射集合<br>
	 * @param type
	 * @return
	 */
	public Map<String, List<Formula>> getFormulaAsRow(String type) {
		Map<String, List<Formula>> result = new HashMap<String, List<Formula>>();
		Map<FormulaKey, Formula> fMap = formulas.get(type);
		if (fMap != null) {
			for (Formula formula : fMap.values()) {
				if (!result.containsKey(formula.getRowId())) {
					result.put(formula.getRowId(), new ArrayList<Formula>());
				}
				Formula tmpFormual = new Formula();
				BeanUtil.copyProperties(formula, tmpFormual);
				result.get(formula.getRowId()).add(tmpFormual);
			}
		}
		return result;
	}

	private static char[] BASE_ECN = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
			'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U',
			'V', 'W', 'X', 'Y', 'Z' };
	/**
	 * Size of the column name table. Valid numbers are 0 to 259, and getExcelColumnName throws
	 * ArrayIndexOutOfBoundsException outside that range.
	 */
	public static final int FINAL_MAX_COL=260;//excel表列数限制
	private static String[] EXCEL_COLUMN_NAME=new String[FINAL_MAX_COL];
	
	static{//初始化列Excel列对应的列名称,0列不存在
		// Index 0 holds a single space so that named columns start at 1.
		EXCEL_COLUMN_NAME[0]=" ";
		for (int i = 1; i < FINAL_MAX_COL; i++) {
			EXCEL_COLUMN_NAME[i]=getECN(i);
		}
	}
	
	/**
	 * Converts a number to bijective base-26 letters: a remainder of 0 means Z and borrows one
	 * from the quotient. Examples: 1 gives A, 26 gives Z, 27 gives AA, 52 gives AZ and 259 gives
	 * IY.
	 */
	private static String getECN(int i){
        int s = i, v = 0, y = 0;
        String r = "";
        while (s > 0) {
            v = s / 26;
            y = s - (v * 26);
            if (y > 0) {
                r = BASE_ECN[y - 1] + r;
                s = v;
            } else {
                r = BASE_ECN[25] + r;
                s = v - 1;
            }
        }
        return r;
	}
	
	/**
	 * 不可修改
	 * @param colNum
	 * @return
	 */
	public static final String getExcelColumnName(int colNum){
		return EXCEL_COLUMN_NAME[colNum];
	}
	
	public static final String[] getExcelColumnNames(){
		// Returns a copy so callers cannot change the shared table.
		return Arrays.copyOf(EXCEL_COLUMN_NAME, FINAL_MAX_COL);
	}
	
	/**
	 * 获取上一行row对象
	 * @param rowId
	 * @return
	 */
	public Row getPrevRow(String rowId) {
		int r =  rows.get(rowId).getRealRowNum(), c = cols.values().iterator().next().getRealColNum();
		Row row = null;
		Cell cell = null;
		do {
			cell = numKeyOfCells.get(new CellKey(--r, c));
		} while (cell == null && r >= 0);

		if (cell != null)
			row = rows.get(cell.getRowId());
		return row;
	}

	/**
	 * 获取下一行对象
	 */
	public Row getNextRow(String rowId) {
		Iterator<Row> it = rows.values().iterator();
		while (it.hasNext()) {
			Row row = it.next();
			if (row.getRowId().equals(rowId) && it.hasNext()) {
				return it.next();
			}
		}
		return null;
	}

	/**
	 * 获取下一列对象
	 */
	public Col getNextCol(String colId) {
		int c = cols.get(colId).getRealColNum(), r = rows.values().iterator().next().getRealRowNum();
		Col col = null;
		Cell cell = null;
		do {
			cell = numKeyOfCells.get(new CellKey(r, ++c));
		} while (cell == null && c <= maxCols);
		if (cell != null)
			col = cols.get(cell.getColId());
		return col;
	}

	public ReportService getReportService() {
		return reportService;
	}
	
	public void setReportService(ReportService reportService) {
		this.reportService = reportService;
	}
	/**
	 * 判断是否存在在线快速分析列
	 * @return
	 */
	public Boolean hasAlyolCol() {
		return hasAlyolCol;
	}

	public void setHasAlyolCol(Boolean hasAlyolCol) {
		this.hasAlyolCol = hasAlyolCol;
	}

	public LinkedHashMap<String, Col> getAlyolCols() {
		return alyolCols;
	}

	public void setAlyolCols(LinkedHashMap<String, Col> alyolCols) {
		this.alyolCols = alyolCols;
	}
	
	public Collection<Col> getAlyolColsValues() {
		return alyolCols.values();
	}
	
	

}
