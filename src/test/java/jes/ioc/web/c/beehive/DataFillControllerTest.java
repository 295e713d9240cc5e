/*
 * Covers the R0103 fill endpoints: the lists of instances, banks and reports, the status of the
 * sub-banks of a summary, importing an xlsx of a report, the zero-value mark, and the query and
 * look pages. It uses the admin session, DATE and value helper this class inherits, and the test
 * that changes a status row restores it afterwards.
 */
package jes.ioc.web.c.beehive;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.io.ByteArrayOutputStream;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;

public class DataFillControllerTest extends FillTaskWebAppTest {

	@Test
	public void theFillListShowsTheInstanceItsBanksAndItsReports() throws Exception {
		// Instances in input state are listed with a taskId built as ssId|template|date.
		mvc.perform(get("/getTaskInstanceListBySelectType.ajax").param("f", "*.R0103").param("ssId", "BEEHIVE")
				.param("selectType", "INPUT").session(admin))
				.andExpect(content().string(containsString("\"taskId\":\"BEEHIVE|TT01|2026-02-28\"")));
		// The bank tree is asked for from its root in user1's session, and it lists 1100 by name
		// as well as 1110.
		mvc.perform(get("/getBanksByTaskInstance.ajax").param("f", "*.R0103").param("ssId", "BEEHIVE").param("taskTemplateId", "TT01")
				.param("dataDate", DATE).param("node", "root").session(signIn("user1")))
				.andExpect(content().string(containsString("{\"id\":\"1100\",\"text\":\"东城分行[1100]\"")))
				.andExpect(content().string(containsString("{\"id\":\"1110\"")));
		// The reports of bank 1100 include R03.
		mvc.perform(get("/listReportsByTaskIntanceBank.ajax").param("f", "*.R0103").param("ssId", "BEEHIVE").param("taskTemplateId", "TT01")
				.param("dataDate", DATE).param("bankId", "1100").session(admin))
				.andExpect(content().string(containsString("\"reportId\":\"R03\",\"bankId\":\"1100\"")));
	}

	@Test
	public void subBanksOfASummaryShowTheirOwnReportStatus() throws Exception {
		// The same condition serves the read, the change and the restore, so exactly the summary
		// bank's R02 row is touched.
		String where = " where TASK_TEMPLATE_ID='TT01' and DATA_DATE=? and REPORT_ID='R02' and BANK_ID='1000'";
		// Saves the current INPUT_STATUS, so the finally block can put it back.
		String was = value("select INPUT_STATUS from beehive_report_status" + where, DATE);
		String status = "update beehive_report_status set INPUT_STATUS=?" + where;
		// Marks summary bank 1000 as SUBMITED, so it is visible whether its children show the
		// parent's state.
		bean(JdbcTemplate.class).update(status, "SUBMITED", DATE);
		try {
			// Sub-banks under node 1000 for summary type SUM01 include 1100, and none shows the
			// pending-review label that the parent's SUBMITED state would give.
			mvc.perform(get("/getSubBanksOfReportStatus.ajax").param("f", "*.R0103").param("ssId", "BEEHIVE").param("taskTemplateId", "TT01")
					.param("dataDate", DATE).param("reportId", "R02").param("summaryTypeId", "SUM01").param("node", "1000").session(admin))
					.andExpect(content().string(containsString("\"id\":\"1100\"")))
					.andExpect(content().string(not(containsString("待复核"))));
		} finally {
			bean(JdbcTemplate.class).update(status, was, DATE);
		}
	}

	@Test
	public void anExcelFileOfTheReportIsReadAndCalculated() throws Exception {
		// Builds the report workbook in memory, on a sheet named after the report.
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet sheet = wb.createSheet("R01");
		// Rows 0 to 2 hold only a label in column 0 and stand for the title rows.
		for (int r = 0; r < 5; r++) {
			XSSFRow row = sheet.createRow(r);
			row.createCell(0).setCellValue("x");
			if (r >= 3) { // R1, R2 from the 4th row on, columns 2 and 3
				// Row 3 gives R1 the values 300 and 3, and row 4 gives R2 the values 400 and 4.
				row.createCell(1).setCellValue(r * 100);
				row.createCell(2).setCellValue(r);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		// Initialises R01 at bank 1200 before the import; the response is not checked.
		mvc.perform(get("/initData.ajax").param("f", "*.R0103").param("ssId", "BEEHIVE").param("operId", "init").param("taskTemplateId", "TT01")
				.param("reportId", "R01").param("bankId", "1200").param("dataDate", DATE).session(admin));
		// The file name carries report#date#bank, and a date other than that of the request (here
		// 2026-01-31) is refused with a data-date error.
		mvc.perform(multipart("/importReport.do").file(new MockMultipartFile("file", "R01#2026-01-31#1200.xlsx", null, out.toByteArray()))
				.param("f", "*.R0103").param("ssId", "BEEHIVE").param("reportId", "R01").param("bankId", "1200").param("dataDate", DATE)
				.session(admin)).andExpect(content().string(containsString("导入报表的数据日期错误")));
		// With the matching date the import succeeds: R1#C1 is the 300 from row 3, and R3#C1 comes
		// back calculated as 300 plus 400, that is 700.00.
		mvc.perform(multipart("/importReport.do").file(new MockMultipartFile("file", "R01#2026-02-28#1200.xlsx", null, out.toByteArray()))
				.param("f", "*.R0103").param("ssId", "BEEHIVE").param("reportId", "R01").param("bankId", "1200").param("dataDate", DATE)
				.session(admin))
				.andExpect(content().string(containsString("\"success\":true")))
				.andExpect(content().string(containsString("\"R1#C1\":\"300.00\"")))
				.andExpect(content().string(containsString("\"R3#C1\":\"700.00\"")));
	}

	@Test
	public void theZeroValueMarkIsStoredAndOnlyShownWhenConfigured() throws Exception {
		// The function code carries the method name as a suffix; setting the mark answers with a
		// fixed success text.
		mvc.perform(get("/updateReportZeroStatus.ajax").param("f", "*.R0103.updateReportZeroStatus").param("ssId", "BEEHIVE")
				.param("reportId", "R03").param("bankId", "1100").param("dataDate", DATE).param("reportZeroStatus", "Y").session(admin))
				.andExpect(content().string("设置成功"));
		// The mark is stored in STATUS1 of the report's status row.
		assertEquals("Y", value("select STATUS1 from beehive_report_status where REPORT_ID='R03' and BANK_ID='1100' and DATA_DATE=?", DATE));
		// BEEHIVE.STATUS_FOR_ZERO_VALUE is not set: the mark is not in use
		mvc.perform(get("/getReportZeroStatus.ajax").param("f", "*.R0103.getReportZeroStatus").param("ssId", "BEEHIVE")
				.param("reportId", "R03").param("bankId", "1100").param("dataDate", DATE).session(admin))
				.andExpect(content().string("NA"));
	}

	/** The read-only query list and the report look page; a report without a deployed task gets the prompt. */
	@Test
	public void reportQueryListAndLook() throws Exception {
		// The query list page renders its jes.page call.
		mvc.perform(get("/reportQueryList.do").param("f", "*.R0103").param("ssId", "BEEHIVE").session(admin))
				.andExpect(content().string(containsString("jes.page('beehive/reportQuery/reportQueryList'")));
		// With a task template the look page opens for the given report, bank and date.
		mvc.perform(get("/getReportLook.do").param("f", "*.R0103").param("ssId", "BEEHIVE").param("taskTemplateId", "TT01")
				.param("reportId", "R01").param("bankId", "1000").param("dataDate", "2026-05-31").param("editable", "N").session(admin))
				.andExpect(content().string(containsString("jes.page('beehive/reportQuery/reportLook'")))
				.andExpect(content().string(containsString("reportId: 'R01', bankId: '1000', dataDate: '2026-05-31'")));
		// Without taskTemplateId the response holds the prompt that no task has been deployed.
		mvc.perform(get("/getReportLook.do").param("f", "*.R0103").param("ssId", "BEEHIVE").param("reportId", "R01")
				.param("bankId", "1000").param("dataDate", "2026-05-31").param("editable", "N").session(admin))
				.andExpect(content().string(containsString("未下发任务")));
	}
}
