/*
 * Toggles the edit flag of cell R2 C1 of R01 at bank 1110 through updateEditFlag, and checks the
 * result both in the rendered HTML and in beehive_cell_locker, using the admin session, DATE and
 * value helper this class inherits.
 */
package jes.ioc.web.c.beehive;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import org.junit.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

public class CellLockControllerTest extends FillTaskWebAppTest {

	/**
	 * Every request here shares the R0117 function code and the same report, bank and date key.
	 */
	private MockHttpServletRequestBuilder lock(String url) {
		return get(url).param("f", "*.R0117").param("ssId", "BEEHIVE").param("reportId", "R01").param("bankId", "1110")
				.param("dataDate", DATE).session(admin);
	}

	@Test
	public void aCellIsOpenedForEditingThenLockedAgain() throws Exception {
		// The first call on the cell opens it for editing.
		mvc.perform(lock("/updateEditFlag.ajax").param("rowId", "R2").param("colId", "C1"))
				.andExpect(content().string(containsString("\"editFlag\":\"Y\"")));
		// The rendered report carries the flag per cell: the opened cell has Y and a neighbouring
		// cell keeps N.
		mvc.perform(lock("/loadHtml.ajax"))
				.andExpect(content().string(containsString("rowId='R2' colId='C1' editFlag='Y'")))
				.andExpect(content().string(containsString("rowId='R1' colId='C1' editFlag='N'")));
		// Calling again on the same cell flips it back, and the message names the row and column
		// by their display names.
		mvc.perform(lock("/updateEditFlag.ajax").param("rowId", "R2").param("colId", "C1"))
				.andExpect(content().string(containsString("[发放贷款和垫款]行[期末余额]列设置为：[锁定]成功")));
		assertEquals("N", value("select EDIT_FLAG from beehive_cell_locker where REPORT_ID='R01' and BANK_ID='1110' and ROW_ID='R2' and COL_ID='C1' and DATA_DATE=?", DATE));
	}
}
