/*
 * Checks the bank-total query screens. A named bank programme is saved and dropped, and a report
 * is totalled over several banks, both on screen and in a workbook. The reports of a deployed date
 * are exported as a zip with one workbook per bank. All requests go through MockMvc with the admin
 * session, and stored programmes are looked up in jes_favorite.
 */
package jes.ioc.web.c.beehive;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jes.WebAppTest;

import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;

public class TotalQueryInstsControllerTest extends WebAppTest {

	/** A bank programme is kept and dropped; 1100 + 1200 are totalled on screen and in the workbook. */
	@Test
	public void programmesAndTotalOfBanks() throws Exception {
		MockHttpSession admin = signIn("admin");
		// banks is given two values, which are stored as the comma-joined objectValue 1100,1200.
		mvc.perform(get("/addProgramme.ajax").param("f", "*.R0112").param("ssId", "BEEHIVE").param("objectName", "A7")
				.param("banks", "1100", "1200").session(admin));
		mvc.perform(get("/getProgrammes.ajax").param("f", "*.R0112").param("ssId", "BEEHIVE").session(admin))
				.andExpect(content().string(containsString("\"objectName\":\"A7\",\"objectType\":\"BH_TOTAL_Q_INSTS\",\"objectValue\":\"1100,1200\"")));
		// The programme's id is read from jes_favorite by its name, because the add call's
		// response is not used.
		String id = bean(JdbcTemplate.class).queryForObject("select OBJECT_ID from jes_favorite where OBJECT_NAME='A7'", String.class);
		mvc.perform(get("/deleteProgramme.ajax").param("f", "*.R0112").param("ssId", "BEEHIVE").param("objectId", id).session(admin));
		mvc.perform(get("/getProgrammes.ajax").param("f", "*.R0112").param("ssId", "BEEHIVE").session(admin))
				.andExpect(content().string(not(containsString("A7"))));

		// R01 summed over 1100 and 1200 for May 2026 gives 11500.00 in the rendered cell.
		mvc.perform(get("/queryReportInstsTotal.ajax").param("f", "*.R0112").param("ssId", "BEEHIVE").param("reportId", "R01")
				.param("reportFreqence", "M").param("banks", "1100", "1200").param("dataDate", "2026-05-31").session(admin))
				.andExpect(content().string(containsString("value='11500.00'")));
		byte[] xls = mvc.perform(get("/exportReportInstsTotal.do").param("f", "*.R0112").param("ssId", "BEEHIVE")
				.param("reportId", "R01").param("reportFreqence", "M").param("banks", "1100", "1200")
				.param("dataDate", "2026-05-31").session(admin)).andReturn().getResponse().getContentAsByteArray();
		// Sheet 2 of the workbook is named for R01 at bank 1200, and row 4, column 1 of sheet 0
		// holds the same 11500 total.
		Workbook wb = IntegratedQueryControllerTest.workbook(xls);
		assertEquals("R01#1200", wb.getSheetName(2));
		assertEquals(11500, wb.getSheetAt(0).getRow(4).getCell(1).getNumericCellValue(), 0);
	}

	@Test
	public void exportReportsInstsZipsTheDeployedReportsAndRefusesAnUndeployedDate() throws Exception {
		MockHttpSession admin = signIn("admin");
		// Deploys through the DataFillExportTest helper, so the later date has report instances.
		DataFillExportTest.deploy(mvc, admin);
		mvc.perform(get("/batchExport.do").param("f", "*.R0112").param("ssId", "BEEHIVE").session(admin))
				.andExpect(content().string(containsString("freqList: [{\"id\":\"M\"")));
		mvc.perform(get("/getAllReportsList.ajax").param("f", "*.R0112").param("ssId", "BEEHIVE").param("frequence", "M")
				.param("dataDate", "2026-06-30").session(admin)).andExpect(content().string(containsString("\"reportId\":\"R03\"")));

		// threadId keeps this export apart from the second one below; reports and banks are passed
		// as comma-joined lists.
		byte[] zip = mvc.perform(get("/exportReportsInsts.do").param("f", "*.R0112").param("ssId", "BEEHIVE")
				.param("threadId", "a9-5").param("reports", "R01,R03").param("dataDate", "2026-06-30")
				.param("banks", "1000,1200").param("exportType", "inst").session(admin))
				.andReturn().getResponse().getContentAsByteArray();
		List<String> names = new ArrayList<String>();
		// Entry names are decoded as GBK.
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip), Charset.forName("GBK"));
		for (ZipEntry e; (e = in.getNextEntry()) != null;) {
			names.add(e.getName());
		}
		// There is one entry per requested bank, named bank#date.xls, in the order the banks were
		// requested.
		assertEquals("[1000#2026-06-30.xls, 1200#2026-06-30.xls]", names.toString());

		// A date with no deployment gets a script alert in the response, not a zip.
		mvc.perform(get("/exportReportsInsts.do").param("f", "*.R0112").param("ssId", "BEEHIVE").param("threadId", "a9-5b")
				.param("reports", "R01").param("dataDate", "2026-09-30").param("banks", "1000").session(admin))
				.andExpect(content().string(containsString("alert(")));
	}
}
