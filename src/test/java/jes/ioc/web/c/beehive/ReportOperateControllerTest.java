/*
 * Drives the fill page and its operations for task TT01 on DATE as admin through MockMvc, checking
 * both the responses and the rows left in the report tables. The op helper adds the parameters
 * that every call shares, and body turns a call into a JSON POST whose keys name a cell as
 * row#column.
 */
package jes.ioc.web.c.beehive;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

public class ReportOperateControllerTest extends FillTaskWebAppTest {

	/**
	 * Adds the common parameters and the admin session to any GET or POST builder.
	 */
	private MockHttpServletRequestBuilder op(MockHttpServletRequestBuilder b, String reportId, String bankId) {
		return b.param("f", "*.R0103").param("ssId", "BEEHIVE").param("taskTemplateId", "TT01").param("reportId", reportId)
				.param("bankId", bankId).param("dataDate", DATE).session(admin);
	}

	/**
	 * Sends json as the request body, while the common parameters stay on the request as well.
	 */
	private MockHttpServletRequestBuilder body(String url, String reportId, String bankId, String json) {
		return op(post(url), reportId, bankId).contentType(MediaType.APPLICATION_JSON).content(json);
	}

	@Test
	public void theFillPageAndItsGridOpen() throws Exception {
		mvc.perform(get("/getReport.do").param("f", "*.R0103").param("ssId", "BEEHIVE").param("taskTemplateId", "TT01")
				.param("reportId", "R01").param("bankId", "1100").param("dataDate", DATE).session(admin))
				.andExpect(content().string(containsString("jes.page('beehive/dataFill/report', {ssId: 'BEEHIVE'")));
		// the grid is an HTML fragment with the cells editable, not a script
		mvc.perform(op(get("/reportFill.ajax"), "R01", "1100").param("editable", "Y"))
				.andExpect(content().string(startsWith("<input type=\"hidden\" name=\"formulas\"")))
				.andExpect(content().string(containsString("<td>现金及存放中央银行款项</td><td><input  dtype=N pn=2 maxlength=117 class='i rt it'")))
				.andExpect(content().string(not(containsString("<script>"))));
	}

	@Test
	public void savedValuesLandInTheReportTableOnlyWhileFilling() throws Exception {
		// R02 at 1110 is not in a filling state, so the save is refused with a message.
		mvc.perform(body("/saveReportData.ajax", "R02", "1110", "{\"R1#C1\":\"1\"}"))
				.andExpect(content().string(containsString("不为填报状态报表不能再修改")));
		// R02 at 1200 is initialised before its save, and that save then must succeed.
		mvc.perform(op(get("/initData.ajax"), "R02", "1200").param("operId", "init"));
		mvc.perform(body("/saveReportData.ajax", "R02", "1200", "{\"R1#C1\":\"900\",\"R2#C1\":\"150\",\"R3#C1\":\"50\"}"))
				.andExpect(content().string(containsString("保存成功")));
		// Saved text is stored with two decimals, so 900 reads back as 900.00, and the history
		// keeps one row with that new value.
		assertEquals("900.00", value("select C1 from rd_r02 where DDATE=? and BANKID='1200' and RID='R1'", DATE));
		assertEquals(1, count("select count(*) from beehive_data_history where REPORT_ID='R02' and BANK_ID='1200' and ROW_ID='R1' and TO_VALUE='900.00'"));
	}

	@Test
	public void initCalcAndVerifyRunTheFormulas() throws Exception {
		mvc.perform(op(get("/initData.ajax"), "R01", "1000").param("operId", "init"))
				.andExpect(content().string(containsString("\"success\":true")));
		// init: ledger subject 1001 of the head office for 2026-02 (2000 * 1.13), and the plain start-of-year value
		assertEquals("2260.00", value("select C1 from rd_r01 where DDATE=? and BANKID='1000' and RID='R1'", DATE));
		assertEquals("1000.00", value("select C2 from rd_r01 where DDATE=? and BANKID='1000' and RID='R1'", DATE));
		// The JSON is left open so each call below can append cells before closing it.
		String data = "{\"R1#C1\":\"100\",\"R2#C1\":\"200\",\"R1#C2\":\"10\",\"R2#C2\":\"20\"";
		mvc.perform(body("/calc.ajax", "R01", "1000", data + "}").param("operId", "calc"));
		// With R1.C1 at 100 and R2.C1 at 200, calc stores 300.00 in R3.C1.
		assertEquals("300.00", value("select C1 from rd_r01 where DDATE=? and BANKID='1000' and RID='R3'", DATE));
		// An R3.C1 of 1 fails verification, which names the rule in its message; sending 300, the
		// value calc gave, then passes and the status turns to PASS.
		mvc.perform(body("/verify.ajax", "R01", "1000", data + ",\"R3#C1\":\"1\",\"R3#C2\":\"30\"}").param("operId", "verify"))
				.andExpect(content().string(containsString("\"resultFlag\":false")))
				.andExpect(content().string(containsString("资产合计=现金+贷款")));
		assertEquals("NOTPASS", value("select VERIFY_STATUS from beehive_report_status where REPORT_ID='R01' and BANK_ID='1000' and DATA_DATE=?", DATE));
		mvc.perform(body("/verify.ajax", "R01", "1000", data + ",\"R3#C1\":\"300\",\"R3#C2\":\"30\"}").param("operId", "verify"))
				.andExpect(content().string(containsString("\"resultFlag\":true")));
		assertEquals("PASS", value("select VERIFY_STATUS from beehive_report_status where REPORT_ID='R01' and BANK_ID='1000' and DATA_DATE=?", DATE));
	}
}
