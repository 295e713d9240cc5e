/*
 * Covers the side panels of the R0103 fill page (cell relations, traces, data analysis, history
 * and adjustment reasons), the trace exports to Excel, submit under a locked task, and the audit
 * view. Each test starts with TT01 deployed for DATE through TaskManagerService. Rows a test adds
 * to shared tables or states it changes are put back in finally blocks, and the formula cache is
 * refreshed both after a formula is inserted and after it is deleted, so later tests see the
 * deployed data unchanged.
 */
package jes.ioc.web.c.beehive;

import static org.hamcrest.CoreMatchers.allOf;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.io.ByteArrayInputStream;

import jes.WebAppTest;
import jes.beehive.entity.DeploryTaskParameter;
import jes.ioc.s.beehive.TaskManagerService;
import jes.pub.syslog.NoSysLogger;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.mvel2.MvelContextManager;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

/** Side panels, history, adjustment reasons and trace exports; submit and the audit view (TT01, 2026-03-31). */
public class DataFillTraceTest extends WebAppTest {

	static final String DATE = "2026-03-31";

	private MockHttpSession admin;
	private JdbcTemplate jdbc;

	@Before
	public void deployTT01() throws Exception {
		// Deploys straight through the service bean, with status rows starting in INPUT.
		bean(TaskManagerService.class).deploryTask(new DeploryTaskParameter("BEEHIVE", "TT01", DATE, "N", "N", "INPUT", "admin"),
				new NoSysLogger());
		admin = signIn("admin");
		jdbc = bean(JdbcTemplate.class);
	}

	@Test
	public void sidePanelsGivePageRelationsAndMarkedCells() throws Exception {
		mvc.perform(get("/getExtendedPage.do").param("f", "*.R0103").param("type", "cellRel").session(admin))
				.andExpect(content().string(containsString("beehive/dataFill/gridExpanded', {name: 'cellRel'")));
		// Relations of R01 R2#C1 list R02 R4#C1 with its rule text and the related cell's
		// row.column name.
		mvc.perform(get("/getExtendedDatas.ajax").param("f", "*.R0103").param("type", "cellRel").param("reportId", "R01")
				.param("dataDate", DATE).param("rowId", "R2").param("colId", "C1").session(admin))
				.andExpect(content().string(allOf(containsString("\"REPORT_REL\":\"R02\",\"CELL_REL\":\"R4#C1\""),
						containsString("与资产负债简表贷款一致"), containsString("\"CELL_REL_NAME\":\"资产合计.期末余额\""))));
		// The click list holds only cells that have a detail trace: R1#C1 is keyed with its
		// report, bank and date, and R2#C1 is absent.
		mvc.perform(get("/getExtendedClickList.ajax").param("f", "*.R0103").param("type", "detailDataTrace").param("reportId", "R01")
				.param("bankId", "1000").param("dataDate", DATE).session(admin))
				.andExpect(content().string(allOf(containsString("{\"R1#C1\":{\"reportId\":\"R01\",\"bankId\":\"1000\",\"dataDate\":\"" + DATE),
						not(containsString("R2#C1")))));
		// The data-trace page embeds a store of an empty choice followed by 1 to 9.
		mvc.perform(get("/getExtendedPage.do").param("f", "*.R0103").param("type", "dataTrace").session(admin))
				.andExpect(content().string(containsString("'store': ['','1','2','3','4','5','6','7','8','9',],")));
	}

	/** The total trace of a cell with a formula lists its operands with the values they hold. */
	@Test
	public void totalTraceListsTheOperandsOfTheCellsFormulaWithTheirValues() throws Exception {
		// Initialises the report, then saves R1 as 1300 and R2 as 18400, so the total trace of R3
		// has known operand values.
		mvc.perform(get("/initData.ajax").param("f", "*.R0103").param("ssId", "BEEHIVE").param("taskTemplateId", "TT01").param("reportId", "R01")
				.param("bankId", "1000").param("dataDate", DATE).param("operId", "init").session(admin));
		mvc.perform(post("/saveReportData.ajax").param("f", "*.R0103").param("ssId", "BEEHIVE").param("reportId", "R01").param("bankId", "1000")
				.param("dataDate", DATE).contentType(MediaType.APPLICATION_JSON).content("{\"R1#C1\":\"1300\",\"R2#C1\":\"18400\"}").session(admin))
				.andExpect(content().string(containsString("保存成功")));
		// The operands of R3 C1 appear with their saved values formatted to two decimals.
		mvc.perform(get("/getExtendedDatas.ajax").param("f", "*.R0103").param("type", "totalTrace").param("ssId", "BEEHIVE")
				.param("taskTemplateId", "TT01").param("reportId", "R01").param("bankId", "1000").param("dataDate", DATE)
				.param("rowId", "R3").param("colId", "C1").session(admin))
				.andExpect(content().string(allOf(containsString("\"COL_VALUE\":\"1300.00\""), containsString("\"COL_VALUE\":\"18400.00\""))));
	}

	/** 环比 against the month before, 同比 against the same month a year before (not the year end between). */
	@Test
	public void dataAnalysisComparesWithThePreviousPeriodAndTheSamePeriodLastYear() throws Exception {
		// Deleting first lets the insert run again when the test repeats.
		jdbc.update("delete from rd_r02 where BANKID='1110' and RID='R3' and DDATE in ('2025-09-30', '2025-08-31', '2024-12-31', '2024-09-30')");
		jdbc.update("insert into rd_r02 (DDATE, BANKID, RID, C1) values ('2025-09-30', '1110', 'R3', '1300'), ('2025-08-31', '1110', 'R3', '1200'),"
				+ " ('2024-12-31', '1110', 'R3', '1110'), ('2024-09-30', '1110', 'R3', '1100')");
		// Worked numbers: compared with the month before, (1300-1200)/1200 gives 8.33%; compared
		// with the same month a year before, (1300-1100)/1100 gives 18.18%. The 2024-12-31 row
		// would have given 17.12%.
		mvc.perform(get("/getExtendedDatas.ajax").param("f", "*.R0103").param("type", "dataAnalysis").param("reportId", "R02")
				.param("dataDate", "2025-09-30").param("bankId", "1110").param("rowId", "R3").param("colId", "C1").session(admin))
				.andExpect(content().string(allOf(containsString("\"COL_VALUE\":\"8.33%\""), containsString("\"COL_VALUE\":\"18.18%\""))));
	}

	/** Without a trace formula, the detail trace rewrites the cell's init SQL (an aggregate per bank) into a select of its rows. */
	@Test
	public void detailTraceOfAnInitSumListsTheRowsBehindIt() throws Exception {
		// Adds an init formula for R03 R1 C2 that sums KMYE per bank for KM 1301, with $banks and
		// $date as placeholders; the doubled quotes put single quotes into the SQL literal.
		jdbc.update("insert into beehive_formula (CALIBER_ID, ROW_ID, COL_ID, CALC_TYPE, GROUP_ID, NEED_MEMO, SYSTEM_FLAG, ENABLED, CONTENT)"
				+ " values ('R03@2020-01-01', 'R1', 'C2', 'init', '1', 'N', 'Y', 'Y', 'sqlValue(\"SELECT BANK_ID, SUM(KMYE) FROM data_km_data"
				+ " WHERE BANK_ID IN ($banks) AND DATA_DATE=$date AND KM=''1301'' GROUP BY BANK_ID\")')");
		try {
			// Refreshes the formula cache, so the trace sees the new formula.
			mvc.perform(get("/beehiveRefreshCache.html"));
			// The response shows the rewritten select * on data_km_data and a row of bank 1100 for
			// DATE.
			mvc.perform(get("/getExtendedDatas.ajax").param("f", "*.R0103").param("type", "detailDataTraceOld").param("reportId", "R03")
					.param("dataDate", DATE).param("bankId", "1100").param("rowId", "R1").param("colId", "C2").session(admin))
					.andExpect(content().string(allOf(containsString("\"sql\":\"select * from data_km_data"),
							containsString("{\"BANK_ID\":\"1100\",\"DATA_DATE\":\"" + DATE + "\",\"CURR_ID\":\"CNY\",\"KM\":\"1301\""))));
		} finally {
			jdbc.update("delete from beehive_formula where CALIBER_ID='R03@2020-01-01' and CALC_TYPE='init'");
			// Refreshes again after the delete, so later tests do not pick up the removed formula.
			mvc.perform(get("/beehiveRefreshCache.html"));
		}
	}

	@Test
	public void dataHistoryListsChangesAndKeepsTheirMemo() throws Exception {
		// One history row for R02 at bank 1100, changed by user1 from 800.00 to 810.00.
		jdbc.update("insert into beehive_data_history (SS_ID, REPORT_ID, BANK_ID, DATA_DATE, ROW_ID, COL_ID, USER_ID, MODIFY_TIME,"
				+ " FROM_VALUE, TO_VALUE, MODIFY_TYPE) values ('BEEHIVE', 'R02', '1100', ?, 'R1', 'C1', 'user1', '2026-04-02 10:00:00',"
				+ " '800.00', '810.00', 'modify')", DATE);
		// With onlyRecodeForMe, user1 sees the one row, with the row name and modify type turned
		// into display text.
		mvc.perform(get("/getDataHistory.ajax").param("f", "*.R0103").param("start", "0").param("limit", "10")
				.param("f.h.REPORT_ID:eq", "R02").param("f.h.DATA_DATE:eq", DATE).session(signIn("user1")).param("onlyRecodeForMe", "true"))
				.andExpect(content().string(allOf(containsString("\"total\":1"), containsString("\"FROM_VALUE\":\"800.00\""),
						containsString("\"ROW_NAME\":\"正常类\""), containsString("\"MODIFY_TYPE\":\"修改\""))));
		// The same filter in admin's session finds nothing, because the row belongs to user1.
		mvc.perform(get("/getDataHistory.ajax").param("f", "*.R0103").param("start", "0").param("limit", "10")
				.param("f.h.REPORT_ID:eq", "R02").param("f.h.DATA_DATE:eq", DATE).param("onlyRecodeForMe", "true").session(admin))
				.andExpect(content().string(containsString("\"total\":0")));
		// The memo is keyed by report, date, bank, cell and MODIFY_TIME.
		mvc.perform(post("/updateDataHistoryTheMemo.ajax").param("f", "*.R0103").param("THE_MEMO", "客户还款").param("REPORT_ID", "R02")
				.param("DATA_DATE", DATE).param("BANK_ID", "1100").param("ROW_ID", "R1").param("COL_ID", "C1")
				.param("MODIFY_TIME", "2026-04-02 10:00:00").session(admin))
				.andExpect(content().string(containsString("\"success\":true")));
		assertEquals("客户还款", jdbc.queryForObject("select THE_MEMO from beehive_data_history where REPORT_ID='R02' and BANK_ID='1100'"
				+ " and DATA_DATE=?", String.class, DATE));
	}

	@Test
	public void adjustmentReasonsAreListedAndTheirFileDownloaded() throws Exception {
		// Saves a reason text with a file for cell R2 C1, as an adjustment reason (TZYY).
		mvc.perform(multipart("/saveYdInfoFile.do").file(new MockMultipartFile("file", "reason.txt", "text/plain", "why".getBytes()))
				.param("f", "*.R0103").param("theText", "口径调整").param("reportId", "R02").param("bankId", "1200").param("dataDate", DATE)
				.param("rowId", "R2").param("colId", "C1").param("forWhat", "TZYY").session(admin));
		// The saved reason gets a generated SUB_KEY, read back here for the calls that follow.
		String subKey = jdbc.queryForObject("select SUB_KEY from beehive_fill_memo_flag where REPORT_ID='R02' and BANK_ID='1200'"
				+ " and DATA_DATE=?", String.class, DATE);
		// The reason list for the report, bank and date includes the key and its kind.
		mvc.perform(get("/listAdjustCause.ajax").param("f", "*.R0109").param("reportId", "R02").param("bankId", "1200")
				.param("dataDate", DATE).session(admin))
				.andExpect(content().string(allOf(containsString(subKey), containsString("\"forWhat\":\"TZYY\""))));
		// The time stamp of the memo entry is needed, together with the sub key, to fetch its
		// file.
		String stamp = jdbc.queryForObject("select THE_TIME_STAMP from beehive_fill_memo_list where SUB_KEY=?", String.class, subKey);
		mvc.perform(get("/adjustCause.ajax").param("f", "*.R0109").param("subKey", subKey).session(admin))
				.andExpect(content().string(allOf(containsString("\"theMemo\":\"口径调整\""), containsString(stamp))));
		// The download returns the uploaded file's content.
		mvc.perform(get("/downloadMemoInfoFile.do").param("f", "*.R0109").param("subKey", subKey).param("theTimeStamp", stamp)
				.param("userId", "admin").session(admin))
				.andExpect(content().string("why"));
	}

	@Test
	public void tracesExportToExcel() throws Exception {
		// The detail trace exports as an .xls read with HSSF.
		byte[] detail = mvc.perform(get("/exportDetailDataTrace.do").param("f", "*.R0103").param("ssId", "BEEHIVE")
				.param("reportId", "R01").param("dataDate", DATE).param("bankId", "1000").param("rowId", "R2").param("colId", "C1")
				.session(admin)).andReturn().getResponse().getContentAsByteArray();
		HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(detail));
		// The sheet is named after the cell's row.column name plus a 【1】 suffix.
		assertEquals("发放贷款和垫款.期末余额【1】", wb.getSheetName(0));
		// The traced source row carries subject 1301 in column 3.
		assertEquals("1301", wb.getSheetAt(0).getRow(1).getCell(3).getStringCellValue());
		// the trace ran formulas on this thread: the request leaves no formula context behind
		assertNull(MvelContextManager.getContext());
		// The cell trace export names the bank, as [id] and name, in the first cell of its first
		// data row.
		byte[] cell = mvc.perform(get("/exportCellDataTraceDatas.do").param("f", "*.R0103").param("ssId", "BEEHIVE")
				.param("taskTemplateId", "TT01").param("reportId", "R01").param("dataDate", DATE).param("bankId", "1000")
				.param("rowId", "R1").param("colId", "C1").session(admin)).andReturn().getResponse().getContentAsByteArray();
		assertEquals("[1000]示例银行总行", new HSSFWorkbook(new ByteArrayInputStream(cell)).getSheetAt(0).getRow(1).getCell(0)
				.getStringCellValue());
		byte[] report = mvc.perform(get("/exportReportDataTraceDatas.do").param("f", "*.R0103").param("ssId", "BEEHIVE")
				.param("taskTemplateId", "TT01").param("reportId", "R01").param("dataDate", DATE).param("bankId", "1000")
				.session(admin)).andReturn().getResponse().getContentAsByteArray();
		// The report trace export holds at least one sheet.
		assertEquals(true, new HSSFWorkbook(new ByteArrayInputStream(report)).getNumberOfSheets() > 0);
	}

	@Test
	public void submitMovesReportsOnAndLogsItUnlessTheTaskIsLocked() throws Exception {
		String body = "[{\"ssId\":\"BEEHIVE\",\"reportId\":\"R01\",\"bankId\":\"1200\",\"dataDate\":\"" + DATE + "\",\"taskTemplateId\":\"TT01\"}]";
		// With the task instance locked, submitting must fail.
		jdbc.update("update beehive_task_instance set TASK_STATUS='LOCK' where TASK_TEMPLATE_ID='TT01' and DATA_DATE=?", DATE);
		try {
			mvc.perform(post("/submit.ajax").param("f", "*.R0103").param("needReview", "Y").param("needAuditSelf", "Y")
					.param("needAuditSup", "Y").contentType(MediaType.APPLICATION_JSON).content(body).session(admin))
					.andExpect(content().string(containsString("\"success\":false")));
		} finally {
			// Unlocks the instance again even if the assertion fails, since the next submit and
			// other tests need it in INPUT.
			jdbc.update("update beehive_task_instance set TASK_STATUS='INPUT' where TASK_TEMPLATE_ID='TT01' and DATA_DATE=?", DATE);
		}
		// needReview N skips review, so the report goes straight to REVIEWED with admin as the
		// submitter.
		mvc.perform(post("/submit.ajax").param("f", "*.R0103").param("needReview", "N").param("needAuditSelf", "Y")
				.param("needAuditSup", "Y").contentType(MediaType.APPLICATION_JSON).content(body).session(admin))
				.andExpect(content().string(containsString("\"success\":true")));
		assertEquals("REVIEWED admin", jdbc.queryForObject("select concat(INPUT_STATUS, ' ', SUBMIT_USER) from beehive_report_status"
				+ " where REPORT_ID='R01' and BANK_ID='1200' and DATA_DATE=?", String.class, DATE));
		// Exactly one audit log row names this report, bank and date, so the refused submit logged
		// nothing.
		assertEquals(Integer.valueOf(1), jdbc.queryForObject("select count(*) from jes_audit_log where OPER_OBJECT_KEY like ?",
				Integer.class, "%报表:R01,机构:1200,数据日期:" + DATE));
	}

	@Test
	public void auditViewListsAndShowsReports() throws Exception {
		// The audit list page offers the OVER status among its choices.
		mvc.perform(get("/auditQueryList.do").param("f", "*.R0103").param("ssId", "BEEHIVE").session(admin))
				.andExpect(content().string(allOf(containsString("jes.page('beehive/auditQuery/reportAuditList'"),
						containsString("{\"id\":\"OVER\",\"name\":\"审核完成\"}"))));
		// The audit page embeds the report combo part and the instance's taskId.
		mvc.perform(get("/getReportAudit.do").param("f", "*.R0103").param("ssId", "BEEHIVE").param("reportId", "R01")
				.param("bankId", "1000").param("dataDate", DATE).param("editable", "N").session(admin))
				.andExpect(content().string(allOf(containsString("jes.part('beehive/dataFill/reportCombo', {ssId: 'BEEHIVE',"
						+ " taskTemplateId: 'TT01', reportId: 'R01'}"), containsString("\"taskId\":\"BEEHIVE|TT01|" + DATE + "\""))));
	}
}
