/*
 * Runs the abnormity formulas of R01 for bank 1100 at 2026-05-31, first as the on-screen analysis
 * and then as an Excel export, and checks that both mark the same cells.
 */
package jes.ioc.web.c.beehive;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import jes.WebAppTest;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

public class CustomTransactionControllerTest extends WebAppTest {

	/**
	 * Shared key for both requests: function R0304, monthly frequency M, report R01, bank 1100.
	 */
	private static MockHttpServletRequestBuilder r01(String url) {
		return get(url).param("f", "*.R0304").param("ssId", "BEEHIVE").param("reportId", "R01").param("reportFreqence", "M")
				.param("dataDate", "2026-05-31").param("bankId", "1100");
	}

	/**
	 * The abnormity formulas of R01 mark the loans of 1100 (over 90% of its assets) on screen and in the export, and
	 * light its cash at the start of the year (100, within 0 to 500) green.
	 */
	@Test
	public void abnormityMarksCells() throws Exception {
		MockHttpSession admin = signIn("admin");
		// On screen, the loan value 4000.00 carries a red background and the cash cell gets the
		// green icon.
		mvc.perform(r01("/reportAnaly.ajax").session(admin))
				.andExpect(content().string(containsString("style='background-color:red;' type='text' value='4000.00'")))
				.andExpect(content().string(containsString("url(\"../res/img/icon16/green.png\")")));
		byte[] xls = mvc.perform(r01("/exportCustomTransaction.do").session(admin)).andReturn().getResponse().getContentAsByteArray();
		// Parses the exported bytes with the workbook helper of IntegratedQueryControllerTest.
		Workbook wb = IntegratedQueryControllerTest.workbook(xls);
		Sheet sheet = wb.getSheetAt(0);
		// With zero-based indexes, row 4 column 1 holds the 4000 loans, filled solid; row 3 in the
		// same column has no fill.
		assertEquals(4000, sheet.getRow(4).getCell(1).getNumericCellValue(), 0);
		assertEquals(FillPatternType.SOLID_FOREGROUND, sheet.getRow(4).getCell(1).getCellStyle().getFillPattern());
		assertEquals(FillPatternType.NO_FILL, sheet.getRow(3).getCell(1).getCellStyle().getFillPattern());
		// The export embeds at least one picture with data.
		assertEquals(true, wb.getAllPictures().get(0).getData().length > 0);
	}
}
