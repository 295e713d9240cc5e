/*
 * Builds an analysis popup for one report cell. The page method merges a two-column template. The
 * data method reads the cell's stored and initial values for four dates: the current date, the
 * previous period, the prior year end and the same period last year. Both value sets come from
 * getVMap, which queries the report's physical table or its init table by bank, row id and those
 * dates. addToDatas turns each date into a labelled row, setColValue derives the period-on-period
 * and year-on-year percentages, and getTzz derives adjusted values as stored minus initial. Every
 * row starts from a shared base of bank, report, row and column ids and then passes through
 * supplementData.
 */
package jes.ioc.s.beehive.dataFillExpanded;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.annotation.PostConstruct;

import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.beehive.factory.DataFillExpandedFactory;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.ioc.s.beehive.ReportService;
import jes.pub.entity.Inst;
import jes.pub.runtime.Login;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.MessagesSupport;
import jes.tools.EasyMap;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.utils.DateUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Service;

@Service
public class DataAnalysisService extends DataFillExpandedFactory{
	
	@Autowired
	private ReportService reportService;
	
	@Autowired
	private InstMapper instMapper;
	
	@PostConstruct
	private void initModel(){
		// Registers the service in the factory under "dataAnalysis"; the remaining setters give it
		// its label, message id, icon and the allCells event type.
		register("dataAnalysis", this);
		setText("数据分析");
		setTextId("jes.ioc.s.beehive.dataFillExpanded.DataAnalysisService.textId");
		setIconCls("pie-icon");
		setEventType(EVENT_TYPE.allCells.name());
	}

	@Override
	public String getExpandedPage() {
		// The fields list declares every key a data row may carry, while only VALUE_NAME and
		// COL_VALUE are shown as columns; the template is resolved under vm/beehive/ from
		// getDefPage().
		Map<String, Object> map = new HashMap<String, Object>();
		List<String> fields = new ArrayList<String>();
		fields.add("BANK_ID");
		fields.add("BANK_NAME");
		fields.add("ROW_ID");
		fields.add("ROW_NAME");
		fields.add("COL_ID");
		fields.add("COL_NAME");
		fields.add("VALUE_NAME");
		fields.add("COL_VALUE");
		fields.add("REPORT_ID");
		fields.add("REPORT_NAME");
		fields.add("DATA_DATE");
		map.put("fields", fields);
		map.put("text", this.getText());
		map.put("name", this.getType());
		List<Map<String, Object>> columns = new ArrayList<Map<String, Object>>();

		columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DataAnalysisService.lx", null, "类型", null)).putValue("flex", 1).putValue("dataIndex", "VALUE_NAME"));
		columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DataAnalysisService.z", null, "值", null)).putValue("flex", 1).putValue("dataIndex", "COL_VALUE"));
		map.put("columns", columns);
		return TextTemplateUtil.mergingByClassPath("vm/beehive/" + getDefPage(), map);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getExpandedDatas(Map<String, String> params) {
		Map<String, Object> result = new HashMap<String, Object>();
		final String bankId = params.get("bankId");
		final String dataDate = params.get("dataDate");
		String reportId = params.get("reportId");
		final String rowId = params.get("rowId");
		final String colId = params.get("colId");
		Report report = reportService.getReport(reportId, dataDate);
		// The report's frequency string picks the period type, so sq is the previous period of
		// that type and tq the matching date one year back.
		Frequence frequence = Frequence.getInstance(dataDate, FrequenceType.getTypeByString(report.getReportFreqence()));
		final String sq = frequence.prev().getDataDate();
		final String tq = frequence.getLastYearSameDataDate(1);
		// Prior year end is the first five characters of the offset date plus "12-31"; for example
		// an offset result of "2023-06-30" gives "2023-" and so "2023-12-31".
		final String snm = DateUtil.getOffsetYear10(dataDate, 1).substring(0,5)+"12-31";
		// Insertion order fixes the row order below: current, previous, prior year end, same
		// period. Equal dates collapse into one key that keeps its first position but takes the
		// last label, so if sq equals snm they become one row labelled 上年末.
		LinkedHashMap<String, String> dateMap = new LinkedHashMap<>();
		dateMap.put(dataDate, MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DataAnalysisService.bq", null, "本期", null));
		dateMap.put(sq, MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DataAnalysisService.sq", null, "上期",null));
		dateMap.put(snm, MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DataAnalysisService.snm", null, "上年末", null));
		dateMap.put(tq, MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DataAnalysisService.tq", null, "同期", null));
		// Stored and initial values are read for the same four dates, from the report's table and
		// from its init table respectively.
		Map<String, String> valMap = getVMap(bankId, dataDate, rowId, colId, report, sq, tq, snm, false);
		Map<String, String> initMap = getVMap(bankId, dataDate, rowId, colId, report, sq, tq, snm, true);
		ReportDefine reportDefine = report.getReportDefine();
		Row row = reportDefine.getRows().get(rowId);
		Col col = reportDefine.getCols().get(colId);
		Map<String, Inst> instMap = Login.getCachedBank(instMapper);
		Map<String, Object> baseData = new HashMap<>();
		baseData.put("BANK_ID", bankId);
		baseData.put("REPORT_ID", reportId);
		baseData.put("ROW_ID", rowId);
		baseData.put("COL_ID", colId);
		List<Map<String, Object>> datas = new ArrayList<>();
		for(Iterator<Entry<String, String>> it = dateMap.entrySet().iterator();it.hasNext();) {
			Entry<String, String> entry = it.next();
			addToDatas(report, valMap, row, col, instMap, baseData, datas, entry, "");
		}
		// Rows are read back by position in dateMap's insertion order: 同期 is the last one.
		BigDecimal bqv = new BigDecimal((String) datas.get(0).get("COL_VALUE"));
		// When dates collapse in dateMap, index 1 and the last index can refer to the same row,
		// giving both ratios the same base value.
		BigDecimal sqv = new BigDecimal((String) datas.get(1).get("COL_VALUE"));
		BigDecimal tqv = new BigDecimal((String) datas.get(datas.size() - 1).get("COL_VALUE"));
		//环比
		Map<String, Object> hbData = new HashMap<>();
		hbData.putAll(baseData);
		hbData.put("VALUE_NAME", "环比");
		// setColValue writes "0" for a zero or null base; the "%" is appended only after
		// supplementData has run on the row.
		setColValue(bqv, sqv, hbData);
		supplementData(report, row, col, instMap, hbData, false);
		hbData.put("COL_VALUE", hbData.get("COL_VALUE")+"%");
		datas.add(hbData);
		//同比
		Map<String, Object> tbData = new HashMap<>();
		tbData.putAll(baseData);
		tbData.put("VALUE_NAME", "同比");
		setColValue(bqv, tqv, tbData);
		supplementData(report, row, col, instMap, tbData, false);
		tbData.put("COL_VALUE", tbData.get("COL_VALUE")+"%");
		datas.add(tbData);
		//初始值部分
		dateMap.remove(snm);
		dateMap.remove(tq);
		dateMap.put(sq, MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DataAnalysisService.sq", null, "上期",null));
		for(Iterator<Entry<String, String>> it = dateMap.entrySet().iterator();it.hasNext();) {
			Entry<String, String> entry = it.next();
			addToDatas(report, initMap, row, col, instMap, baseData, datas, entry, "初始值");
		}
		//本期调整值
		datas.add(getTzz(dataDate, report, valMap, initMap, row, col, instMap, baseData, "本期调整值"));
		//上期调整值
		datas.add(getTzz(sq, report, valMap, initMap, row, col, instMap, baseData, "上期调整值"));
		result.put("datas", datas);
		return result;
	}
	
	/**
	 * Writes (bqv - sqv) / sqv × 100 rounded half up to two places, e.g. bqv 120 and sqv 100 give
	 * 0.2 × 100 = "20.00". DECIMAL128 keeps the division from throwing on non-terminating
	 * quotients such as 1/3, and a null or zero base gives "0" instead of dividing by zero.
	 */
	private void setColValue(BigDecimal bqv, BigDecimal sqv,
			Map<String, Object> hbData) {
		if (sqv == null){
			hbData.put("COL_VALUE", "0");
		} else if (0 == sqv.compareTo(BigDecimal.ZERO)){
			hbData.put("COL_VALUE", "0");
		} else {
			hbData.put("COL_VALUE", bqv.subtract(sqv).divide(sqv, MathContext.DECIMAL128).multiply(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_UP).toPlainString());
		}
	}
	
	private Map<String, Object> getTzz(final String theDate, 
			Report report, 
			Map<String, String> valMap, 
			Map<String, String> initMap, 
			Row row, 
			Col col, 
			Map<String, Inst> instMap, 
			Map<String, Object> baseData,
			String name){
		Map<String, Object> result = new HashMap<>();
		result.putAll(baseData);
		result.put("VALUE_NAME", name);
		String v = null;
		// Missing or blank stored and initial values both count as zero, so value "150" with no
		// initial value gives "150", and with initial "100" gives "50".
		if (!StringUtil.isBlank(valMap.get(theDate))){
			v = valMap.get(theDate);
		} else {
			v = "0";
		}
		String init = null;
		if (!StringUtil.isBlank(initMap.get(theDate))){
			init = initMap.get(theDate);
		} else {
			init = "0";
		}
		result.put("COL_VALUE", new BigDecimal(v).subtract(new BigDecimal(init)).toPlainString());
		supplementData(report, row, col, instMap, result, true);
		return result;
	}
	
	/**
	 * Adds one row per date entry, labelled with the entry's text plus nameEx, e.g. 上期 followed by
	 * 初始值. A blank or missing value leaves COL_VALUE unset in the row before supplementData runs.
	 */
	private void addToDatas(Report report, 
		Map<String, String> vMap, 
		Row row, 
		Col col, 
		Map<String, Inst> instMap, 
		Map<String, Object> baseData, 
		List<Map<String, Object>> datas, 
		Entry<String, String> entry,
		String nameEx){
		Map<String, Object> data = new HashMap<>();
		data.putAll(baseData);
		data.put("VALUE_NAME", entry.getValue()+nameEx);
		String v = vMap.get(entry.getKey());
		if (!StringUtil.isBlank(v)){
			data.put("COL_VALUE", v);
		}
		supplementData(report, row, col, instMap, data, true);
		datas.add(data);
	}
	
	@SuppressWarnings("unchecked")
	private Map<String, String> getVMap(final String bankId, final String dataDate, final String rowId, final String colId, Report report, String sq, String tq, String snm, final boolean isInit){
		// colId is concatenated into the SELECT as a column name, which cannot be a bind
		// parameter, so it must name a column of the report definition; a null or unknown id
		// throws IllegalArgumentException before any query.
		if (colId == null || report.getReportDefine().getCols().get(colId) == null) {
			throw new IllegalArgumentException("Unknown column: " + colId);
		}
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ")
		.append(colId)
		.append(", DDATE FROM ")
		.append(isInit?report.getPhysicalInitTableName():report.getPhysicalTableName())
		.append(" where BANKID=? and RID=? and DDATE in (?,?,?,?)");
		// The bind order must match the placeholders: bank id, row id, then the four dates. Each
		// DDATE maps to its value string; a date with several rows keeps the last one read, and
		// dates without a row are absent from the map.
		Map<String, String> valMap = JdbcSupportDAO.getJdbcTemplate().query(sql.toString(), new ResultSetExtractor<Map<String, String>>() {
			@Override
			public Map<String, String> extractData(ResultSet rs) throws SQLException, DataAccessException {
				Map<String, String> vmap = new HashMap<String, String>();
				while(rs.next()){
					vmap.put(rs.getString("DDATE"), rs.getString(colId));
				}
				return vmap;
			}
			
		}, bankId, rowId, dataDate, sq, snm, tq);
		return valMap;
	}

	@Override
	public Map<String, Object> getExpandedClickCells(Map<String, Object> params) {
		// This panel marks no cells on click and returns null.
		return null;
	}

}
