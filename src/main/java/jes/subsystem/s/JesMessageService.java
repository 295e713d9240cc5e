package jes.subsystem.s;

import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.utils.DateUtil;
import jes.utils.StringUtil;

import org.springframework.stereotype.Service;

/**
 * Internal notices to users (table jes_message), unread until the user reads them.
 */
@Service
public class JesMessageService {

	/** Sends from the current user; from nobody (null) when no login is bound, e.g. in background work. */
	public void sendMessage(String toUserId, String content, String ssId) {
		Login login = LoginManager.getLogin();
		JdbcSupportDAO.getJdbcTemplate().update("insert into jes_message (MSG_ID, SS_ID, FROM_USER, TO_USER, CONTENT,"
				+ " SEND_TIME, READ_FLAG) values (?, ?, ?, ?, ?, ?, 'N')", StringUtil.getUUID(), ssId,
				login == null ? null : login.getUserId(), toUserId, content, DateUtil.getNowTime());
	}
}
