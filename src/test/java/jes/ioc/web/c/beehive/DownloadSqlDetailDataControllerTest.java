/*
 * Downloads the detail rows behind cell R1/C1 of report R01 for bank 1000 and 2026-06-30 through
 * two endpoints. One covers a single period, the other compares it with the period before. One
 * sqlId yields a single workbook. Two sqlIds separated by a semicolon yield a zip with one
 * workbook per sqlId, suffixed _DOUBLE_1 and _DOUBLE_2.
 */
package jes.ioc.web.c.beehive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipInputStream;

import jes.WebAppTest;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Detail rows of a cell's sqlId: one period, or this and the previous period side by side. */
public class DownloadSqlDetailDataControllerTest extends WebAppTest {

	/**
	 * completeSqlIds is a semicolon-separated list of sqlIds; summaryTypeId is sent as the literal
	 * string null, and rowIndex as 0.
	 */
	private byte[] download(String url, String sqlIds) throws Exception {
		MockHttpServletRequestBuilder get = get(url).param("f", "*.R0103").param("dataDate", "2026-06-30")
				.param("bankId", "1000").param("reportId", "R01").param("rowId", "R1").param("colId", "C1")
				.param("summaryTypeId", "null").param("rowIndex", "0").param("completeSqlIds", sqlIds);
		return mvc.perform(get.session(signIn("admin"))).andReturn().getResponse().getContentAsByteArray();
	}

	@Test
	public void oneAndTwoPeriodDetailsOfTheCellsSqlId() throws Exception {
		Workbook one = WorkbookFactory.create(new ByteArrayInputStream(
				download("/downloadOnePeriodSqlDetailData.ajax", "KM_YE:1001")));
		// In the one-period workbook the this-period rows sit on the second sheet, index 1, with
		// the header on row 0.
		assertEquals("本期", one.getSheetName(1));
		assertEquals("1000", one.getSheetAt(1).getRow(1).getCell(0).getStringCellValue());
		assertEquals(2340, one.getSheetAt(1).getRow(1).getCell(3).getNumericCellValue(), 0);

		// The comparison sheet puts this period's value in column 5 and the previous period's in
		// column 6 of the same row.
		Row two = WorkbookFactory.create(new ByteArrayInputStream(download("/downloadSqlDetailData.ajax", "KM_YE:1001")))
				.getSheet("对比结果").getRow(1);
		assertEquals("1000", two.getCell(0).getStringCellValue());
		assertEquals(2340, two.getCell(5).getNumericCellValue(), 0); // this period
		assertEquals(2320, two.getCell(6).getNumericCellValue(), 0); // the one before

		// Two sqlIds switch the response from a workbook to a GBK-named zip.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(
				download("/downloadSqlDetailData.ajax", "KM_YE:1001;KM_YE:1301")), Charset.forName("GBK"));
		assertEquals(true, zip.getNextEntry().getName().endsWith("_DOUBLE_1.xlsx"));
		assertEquals(true, zip.getNextEntry().getName().endsWith("_DOUBLE_2.xlsx"));
		assertNull(zip.getNextEntry());
	}
}
