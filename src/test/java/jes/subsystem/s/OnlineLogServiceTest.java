package jes.subsystem.s;

import static org.junit.Assert.assertEquals;

import java.util.List;

import jes.pub.entity.OnlineLog;

import org.junit.Test;

public class OnlineLogServiceTest {

	@Test
	public void pollAfterLogTimeGetsOnlyNewerEntriesOfThatThreadAndUser() {
		OnlineLogService service = new OnlineLogService();
		service.info("t1", "a", "u1");
		service.warn("t1", "b", "u1");
		service.info("t1", "other user", "u2");
		service.insertFinishFlag("t1", "u1");

		OnlineLog filter = new OnlineLog();
		filter.setThreadId("t1");
		filter.setUserId("u1");
		List<OnlineLog> all = service.getonlineLogList(filter);
		assertEquals(3, all.size());

		filter.setLogTime(all.get(0).getLogTime());
		List<OnlineLog> newer = service.getonlineLogListByLogTime(filter);
		assertEquals(2, newer.size());
		assertEquals("b", newer.get(0).getLogInfo());
		assertEquals(OnlineLogService.FINISH_FLAG, newer.get(1).getLogInfo());
	}
}
