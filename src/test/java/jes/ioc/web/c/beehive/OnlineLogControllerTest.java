/*
 * Drives the online log poll through MockMvc: entries are written straight through
 * OnlineLogService, then the poll is called twice in one admin session, first with no logTime and
 * then with the time of the first stored entry.
 */
package jes.ioc.web.c.beehive;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.util.List;

import jes.WebAppTest;
import jes.pub.entity.OnlineLog;
import jes.subsystem.s.OnlineLogService;

import org.hamcrest.CoreMatchers;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

public class OnlineLogControllerTest extends WebAppTest {

	/** The whole log of the user's thread, then only what came after the time the page last saw. */
	@Test
	public void pollGivesTheLogThenOnlyNewerEntries() throws Exception {
		// Two entries on the thread belong to admin and one to user1, so the poll must filter by
		// the signed-in user as well as by the thread.
		OnlineLogService logs = bean(OnlineLogService.class);
		logs.info("A56-THREAD", "first <step>", "admin");
		logs.info("A56-THREAD", "second", "admin");
		logs.info("A56-THREAD", "not mine", "user1");
		MockHttpSession admin = signIn("admin");
		// An empty logTime asks for the whole log; each entry comes back HTML-escaped after a
		// prefix ending in ':  ', followed by an escaped newline.
		mvc.perform(get("/refreshOnlineLog.ajax").param("f", "*.R0101.onlineLog").param("winType", "").param("logTime", "")
				.param("threadId", "A56-THREAD").param("ssId", "BEEHIVE").session(admin))
				.andExpect(content().string(CoreMatchers.containsString(":  first &lt;step&gt;\\n")))
				.andExpect(content().string(CoreMatchers.not(CoreMatchers.containsString("not mine"))));
		OnlineLog filter = new OnlineLog();
		filter.setThreadId("A56-THREAD");
		filter.setUserId("admin");
		// The stored times are read back so that the second poll can pass the first entry's exact
		// logTime.
		List<OnlineLog> entries = logs.getonlineLogList(filter);
		// Given that time, the poll leaves out the first entry and answers the second entry's time
		// as the new logTime.
		mvc.perform(get("/refreshOnlineLog.ajax").param("f", "*.R0101.onlineLog").param("winType", "")
				.param("logTime", entries.get(0).getLogTime()).param("threadId", "A56-THREAD").param("ssId", "BEEHIVE").session(admin))
				.andExpect(content().string(CoreMatchers.not(CoreMatchers.containsString("first"))))
				.andExpect(content().string(CoreMatchers.containsString("\"logTime\":\"" + entries.get(1).getLogTime() + "\"")));
	}
}
