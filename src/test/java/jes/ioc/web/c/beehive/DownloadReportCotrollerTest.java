/*
 * Runs the composite batch export and unpacks the zip it returns, reading entry names as GBK. For
 * reports R01 and R02, banks 1000 and 1100 and one date, it expects four workbooks, each in a
 * folder named after its bank, with each first sheet named after its report. When one report (R99)
 * fails, the zip holds only the entry finished before it. The timeout fails the test if the export
 * never ends.
 */
package jes.ioc.web.c.beehive;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jes.WebAppTest;

import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;

/** Composite export: reports x dates x banks, built in the background into one zip. */
public class DownloadReportCotrollerTest extends WebAppTest {

	@Test
	public void batchExportReportZipsEveryReportDateAndBankInItsFolder() throws Exception {
		byte[] zip = mvc.perform(get("/batchExportReport.do").param("f", "*.R0103").param("ssId", "BEEHIVE")
				.param("reportIds", "R01,R02").param("dataDates", "2026-06-30").param("bankIds", "1000,1100")
				.param("type", "bank").session(signIn("admin"))).andReturn().getResponse().getContentAsByteArray();
		// A TreeSet sorts the names, so the comparison does not depend on the order in which
		// entries were written.
		Set<String> names = new TreeSet<String>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip), Charset.forName("GBK"));
		for (ZipEntry e; (e = in.getNextEntry()) != null;) {
			names.add(e.getName());
			// Characters 5 to 8 of a name such as 1000/R01#... are the report id, R01, which must
			// equal the workbook's first sheet name.
			assertEquals(e.getName().substring(5, 8),
					WorkbookFactory.create(new ByteArrayInputStream(DataFillExportTest.readAll(in))).getSheetName(0));
		}
		assertEquals("[1000/R01#2026-06-30#1000#示例银行总行.xlsx, 1000/R02#2026-06-30#1000#示例银行总行.xlsx, "
				+ "1100/R01#2026-06-30#1100#示例银行东城分行.xlsx, 1100/R02#2026-06-30#1100#示例银行东城分行.xlsx]", names.toString());
	}

	@Test(timeout = 60000)
	public void batchExportReportEndsWhenOneOfItsReportsFails() throws Exception {
		byte[] zip = mvc.perform(get("/batchExportReport.do").param("f", "*.R0103").param("ssId", "BEEHIVE")
				.param("reportIds", "R01,R99").param("dataDates", "2026-06-30").param("bankIds", "1000")
				.param("type", "bank").session(signIn("admin"))).andReturn().getResponse().getContentAsByteArray();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip), Charset.forName("GBK"));
		// R01 is written before R99 fails, and nothing follows it.
		assertEquals("1000/R01#2026-06-30#1000#示例银行总行.xlsx", in.getNextEntry().getName());
		assertEquals(null, in.getNextEntry());
	}
}
