/*
 * Checks the submission-assessment pages through MockMvc as the signed-in admin: the config page's
 * bank tree for template TT01, then deadline saving and duty-officer assignment for template TTS1,
 * read back with JdbcTemplate. The test inserts the TTS1 bank rows itself and deletes them after
 * each run, so the save calls have existing rows to update.
 */
package jes.ioc.web.c.beehive;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.util.Map;

import jes.WebAppTest;

import org.junit.After;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;

/** Submission-assessment settings of a template's banks: deadline offsets and duty officers. */
public class SubmissionCheckControllerTest extends WebAppTest {

	@After
	public void clear() throws Exception {
		// Only TTS1 rows are removed, so the TT01 configuration that the page check reads is left
		// in place.
		bean(JdbcTemplate.class).update("delete from beehive_tt_banks where TASK_TEMPLATE_ID = 'TTS1'");
	}

	@Test
	public void configPageShowsTheBanksAndOwnersAreSaved() throws Exception {
		MockHttpSession admin = signIn("admin");
		// The page embeds its tree as JSON: bank 1110 is expected with the offset "5 18:00" in c1
		// and user1 in c2, and the tree is set to three levels.
		mvc.perform(get("/submissionCheckConfigPage.do").param("f", "*.R0102").param("ssId", "BEEHIVE").param("tempId", "TT01")
				.param("summaryTypeId", "").session(admin))
				.andExpect(content().string(containsString("\"id\":\"1110\"")))
				.andExpect(content().string(containsString("\"c1\":\"5 18:00\",\"c2\":\"user1\"")))
				.andExpect(content().string(containsString("treeLevel: 3")));

		JdbcTemplate jdbc = bean(JdbcTemplate.class);
		// Both bank rows must exist first: the deadline save targets 1100 and the owner assertion
		// reads 1000.
		jdbc.update("insert into beehive_tt_banks (SS_ID, TASK_TEMPLATE_ID, BANK_ID) values ('BEEHIVE', 'TTS1', '1000'), ('BEEHIVE', 'TTS1', '1100')");
		// A JSON array of bank rows is posted that sets only innerLastOffset for 1100, and the
		// controller answers the plain text true.
		mvc.perform(post("/saveTaskInstSubmissionCheckInfo.ajax").param("f", "*.R0102").contentType(MediaType.APPLICATION_JSON)
				.content("[{\"ssId\":\"BEEHIVE\",\"taskTemplateId\":\"TTS1\",\"bankId\":\"1100\",\"innerLastOffset\":\"3 12:00\"}]").session(admin))
				.andExpect(content().string("true"));
		// the roles' members at each bank become its owners: ROLE_REVIEW and ROLE_AUDIT are both held by admin at 1000
		mvc.perform(post("/batchSetDutyOfficer.ajax").param("f", "*.R0102").param("ssId", "BEEHIVE").param("taskTemplateId", "TTS1")
				.param("input", "ROLE_REVIEW").param("review", "ROLE_REVIEW").param("auditSelf", "ROLE_AUDIT").param("auditSup", "ROLE_AUDIT")
				.session(admin)).andExpect(content().string("true"));
		Map<String, Object> head = jdbc.queryForMap("select * from beehive_tt_banks where TASK_TEMPLATE_ID = 'TTS1' and BANK_ID = '1000'");
		// The four owner columns are joined with | so one comparison covers the input, review,
		// self-audit and supervisor-audit owners.
		assertEquals("admin|admin|admin|admin", head.get("INPUT_OWNER") + "|" + head.get("REVIEW_OWNER") + "|"
				+ head.get("AUDIT_SELF_OWNER") + "|" + head.get("AUDIT_SUP_OWNER"));
		// The offset saved earlier must survive the duty-officer batch update that ran over the
		// same template.
		assertEquals("3 12:00", jdbc.queryForObject("select INNER_LAST_OFFSET from beehive_tt_banks where TASK_TEMPLATE_ID = 'TTS1'"
				+ " and BANK_ID = '1100'", String.class));
	}
}
