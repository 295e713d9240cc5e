/*
 * Web test of the access-rate view. It asks for the design-level rates per report as JSON and
 * checks the rate and counts of two reports, then exports with a system pie level and report
 * columns and reads the workbook back.
 */
package jes.ioc.web.c.beehive;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.io.ByteArrayInputStream;

import jes.WebAppTest;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.hamcrest.CoreMatchers;
import org.junit.Test;

public class AccessRateControllerTest extends WebAppTest {

	/** Per report, the share of cells filled by init formulas among those not calculated; and its export. */
	@Test
	public void accessRateByReportAndItsExport() throws Exception {
		// The rates appear with four decimals; a report with CT 2 and SD 2 shows RATE 0.0000.
		mvc.perform(get("/getAccessRateData.ajax").param("f", "*.AR0101").param("ssId", "BEEHIVE").param("dataDate", "2026-04-30")
				.param("type", "design").param("level", "report").session(signIn("admin")))
				.andExpect(content().string(CoreMatchers.containsString("\"RATE\":100.0000,\"CNAME\":\"资产负债简表\"")))
				.andExpect(content().string(CoreMatchers.containsString("{\"CT\":2,\"SD\":2,\"RATE\":0.0000,\"CNAME\":\"大额客户贷款明细\"")));
		byte[] file = mvc.perform(get("/exportAccessRate.do").param("f", "*.AR0101").param("ssId", "BEEHIVE").param("dataDate", "2026-04-30")
				.param("type", "design").param("pielevel", "sys").param("collevel", "report").session(signIn("admin")))
				.andReturn().getResponse().getContentAsByteArray();
		// WorkbookFactory detects the Excel format from the bytes, so the check does not depend on
		// which format the export writes.
		Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(file));
		assertEquals("[R03]大额客户贷款明细", workbook.getSheetAt(0).getRow(5).getCell(0).getStringCellValue());
		// The cell holds a double, so it is compared within 0.001 rather than exactly.
		assertEquals(84.62, workbook.getSheetAt(0).getRow(2).getCell(1).getNumericCellValue(), 0.001);
	}
}
