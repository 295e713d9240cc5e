package jes.subsystem.s;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class MessagesSupportTest {

	@Test
	public void unknownKeyAnswersDefaultFormattedWithArgs() {
		assertEquals("报表[R01],日期[2024-01-31]",
				MessagesSupport.getMessage("no.such.key", new Object[] { "R01", "2024-01-31" }, "报表[{0}],日期[{1}]", null));
		assertEquals("it's {0}", MessagesSupport.getMessage("no.such.key", null, "it's {0}", Locale.ENGLISH));
		assertEquals("no.such.key", MessagesSupport.getMessage("no.such.key", null, null));
	}

	@Test
	public void knownKeyAnswersBundleText() {
		assertEquals("子系统:S,报表:R,机构:B,数据日期:D", MessagesSupport.getLoggerMessage(
				"beehive.src.jes.beehive.tools.ReportAuditLogUtil.ook", new String[] { "S", "R", "B", "D" }));
		assertEquals("打回", MessagesSupport.getMessage("beehive.src.jes.beehive.vm.dataFill.list.dh", null, "x", null));
	}
}
