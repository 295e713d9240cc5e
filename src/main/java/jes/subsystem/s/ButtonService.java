package jes.subsystem.s;

import java.util.List;

import jes.pub.model.ButtonModel;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Service;

/**
 * The configured buttons of the pages (table jes_button: SS_ID, BUTTON_KEY and the ButtonModel properties as columns).
 */
@Service
public class ButtonService {

	/** Never null: a button without a row is a plain button with the defaults. */
	public ButtonModel getButtonByKey(String ssId, String buttonKey) {
		List<ButtonModel> buttons = JdbcSupportDAO.getJdbcTemplate().query(
				"select * from jes_button where SS_ID = ? and BUTTON_KEY = ?",
				new BeanPropertyRowMapper<ButtonModel>(ButtonModel.class), ssId, buttonKey);
		return buttons.isEmpty() ? new ButtonModel() : buttons.get(0);
	}
}
