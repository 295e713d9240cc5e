/*
 * Calls the expanded panel's audit query with its SQL passed as request parameters, then exports a
 * similar query to an xlsx workbook. The ${condition} placeholder in querySql is where the
 * f.BANK_ID:eq filter applies. The count comes from the separately passed queryCountSql, which is
 * why total and rows are checked independently.
 */
package jes.ioc.web.c.beehive;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.io.ByteArrayInputStream;

import jes.WebAppTest;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/** The audit-query grid of an expanded panel pages its query and exports it. */
public class ExpandControllerTest extends WebAppTest {

	@Test
	public void auditQueryPagesAndExports() throws Exception {
		MockHttpSession admin = signIn("admin");
		// With start 1 and limit 1, a single row is returned (bank 1200, KM 1301), while total 2
		// comes from queryCountSql.
		mvc.perform(get("/queryforExpandAuditQuery.ajax").param("f", "*.R0103").param("start", "1").param("limit", "1")
				.param("querySql", "SELECT BANK_ID, KM FROM data_km_data WHERE DATA_DATE='2026-03-31' ${condition} ORDER BY KM")
				.param("queryCountSql", "SELECT count(*) FROM data_km_data WHERE DATA_DATE='2026-03-31'")
				.param("f.BANK_ID:eq", "1200").session(admin))
				.andExpect(content().string("{\"total\":2,\"rows\":[{\"BANK_ID\":\"1200\",\"KM\":\"1301\"}]}"));
		// titleNames and titleFields are parallel comma lists: the header 余额 sits over KMYE in the
		// second column.
		byte[] xlsx = mvc.perform(get("/exportExpandAuditQuery.do").param("f", "*.R0103").param("sqlName", "科目余额")
				.param("querySql", "SELECT BANK_ID, KMYE FROM data_km_data WHERE DATA_DATE='2026-03-31' AND KM='1001' ORDER BY BANK_ID")
				.param("titleNames", "机构,余额").param("titleFields", "BANK_ID,KMYE").session(admin))
				.andReturn().getResponse().getContentAsByteArray();
		XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx));
		assertEquals("余额", wb.getSheetAt(0).getRow(0).getCell(1).getStringCellValue());
		// Row 1 is the first data row under the header, holding the KM 1001 balance of the first
		// bank in BANK_ID order.
		assertEquals(2280.0, wb.getSheetAt(0).getRow(1).getCell(1).getNumericCellValue(), 0.001);
	}
}
