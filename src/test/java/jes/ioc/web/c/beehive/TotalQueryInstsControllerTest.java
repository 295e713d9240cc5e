package jes.ioc.web.c.beehive;

import static org.hamcrest.CoreMatchers.containsString;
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

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/** A9.5 batch export by frequency: page, report list, export of the deployed reports only. */
public class TotalQueryInstsControllerTest extends WebAppTest {

	@Test
	public void exportReportsInstsZipsTheDeployedReportsAndRefusesAnUndeployedDate() throws Exception {
		MockHttpSession admin = signIn("admin");
		DataFillControllerTest.deploy(mvc, admin);
		mvc.perform(get("/batchExport.do").param("f", "*.R0112").param("ssId", "BEEHIVE").session(admin))
				.andExpect(content().string(containsString("freqList: [{\"id\":\"M\"")));
		mvc.perform(get("/getAllReportsList.ajax").param("f", "*.R0112").param("ssId", "BEEHIVE").param("frequence", "M")
				.param("dataDate", "2026-06-30").session(admin)).andExpect(content().string(containsString("\"reportId\":\"R03\"")));

		byte[] zip = mvc.perform(get("/exportReportsInsts.do").param("f", "*.R0112").param("ssId", "BEEHIVE")
				.param("threadId", "a9-5").param("reports", "R01,R03").param("dataDate", "2026-06-30")
				.param("banks", "1000,1200").param("exportType", "inst").session(admin))
				.andReturn().getResponse().getContentAsByteArray();
		List<String> names = new ArrayList<String>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip), Charset.forName("GBK"));
		for (ZipEntry e; (e = in.getNextEntry()) != null;) {
			names.add(e.getName());
		}
		assertEquals("[1000#2026-06-30.xls, 1200#2026-06-30.xls]", names.toString());

		mvc.perform(get("/exportReportsInsts.do").param("f", "*.R0112").param("ssId", "BEEHIVE").param("threadId", "a9-5b")
				.param("reports", "R01").param("dataDate", "2026-09-30").param("banks", "1000").session(admin))
				.andExpect(content().string(containsString("alert(")));
	}
}
