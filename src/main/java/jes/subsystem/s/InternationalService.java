package jes.subsystem.s;

import java.util.HashMap;
import java.util.Map;

import jes.pub.entity.InternationalMsg;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Service;

/**
 * Translated captions (table jes_international_msg), e.g. of buttons (type "BUTTON", key operId + "_button").
 */
@Service
public class InternationalService {

	/** The subsystem's captions of the type by MESSAGE_KEY. */
	public Map<String, InternationalMsg> getInternationalMap(String ssId, String type) {
		Map<String, InternationalMsg> map = new HashMap<String, InternationalMsg>();
		for (InternationalMsg msg : JdbcSupportDAO.getJdbcTemplate().query(
				"select SS_ID, MESSAGE_TYPE, MESSAGE_KEY, MESSAGE_CONTENT, MESSAGE_EN_CONTENT from jes_international_msg"
						+ " where SS_ID = ? and MESSAGE_TYPE = ?",
				new BeanPropertyRowMapper<InternationalMsg>(InternationalMsg.class), ssId, type)) {
			map.put(msg.getMessageKey(), msg);
		}
		return map;
	}
}
