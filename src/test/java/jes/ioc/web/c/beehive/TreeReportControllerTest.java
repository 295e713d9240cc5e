/*
 * Checks the tree report of R01 at bank 1000 for 2026-05-31: the column config, the row data, a
 * cell's child values by column, and the chart page, whose type parameter selects the page to
 * render.
 */
package jes.ioc.web.c.beehive;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import jes.WebAppTest;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

public class TreeReportControllerTest extends WebAppTest {

	/**
	 * Parameters shared by every R01 request; each caller adds the session.
	 */
	private static MockHttpServletRequestBuilder r01(String url) {
		return get(url).param("f", "*.AM0001").param("ssId", "BEEHIVE").param("reportId", "R01").param("dataDate", "2026-05-31")
				.param("bankId", "1000");
	}

	/** The tree grid's columns and rows, a cell's values by column, the chart script; a type leaving the folder is refused. */
	@Test
	public void treeReport() throws Exception {
		final MockHttpSession admin = signIn("admin");
		// The field list is id, text and _params, followed by the columns C1 and C2.
		mvc.perform(r01("/getTreeReportCfg.ajax").session(admin))
				.andExpect(content().string(containsString("\"fields\":[\"id\",\"text\",\"_params\",\"C1\",\"C2\"]")));
		// Row R2 is a leaf whose C1 and C2 values are formatted with two decimals.
		mvc.perform(r01("/getTreeReportDatas.ajax").session(admin))
				.andExpect(content().string(containsString("\"id\":\"R2\",\"text\":\"发放贷款和垫款\",\"leaf\":true,\"iconCls\":\"report-icon\",\"C1\":\"11500.00\",\"C2\":\"1750.00\"")));
		// colId takes comma-joined columns, and a value is returned for each row and column pair.
		mvc.perform(r01("/getChildRowValueList.ajax").param("rowId", "R1").param("colId", "C1,C2").session(admin))
				.andExpect(content().string(containsString("\"rowName\":\"年初余额\",\"colId\":\"C2\",\"value\":\"350.00\"")));
		// type Pie resolves to the pie chart page under beehive/dataFill.
		mvc.perform(get("/getChildRowAnalysisPage.do").param("f", "*.AM0001").param("type", "Pie").session(admin))
				.andExpect(content().string(containsString("jes.page('beehive/dataFill/childRowPieChart'")));
		// A type made of ../ segments makes the request throw instead of rendering a page from
		// another folder.
		assertThrows(Exception.class, () -> mvc.perform(get("/getChildRowAnalysisPage.do").param("f", "*.AM0001")
				.param("type", "/../../cellview/childRow").session(admin)));
	}
}
