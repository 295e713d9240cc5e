package jes.subsystem.s;

import org.springframework.stereotype.Service;

/**
 * Configured script and text templates (table jes_script).
 */
@Service
public class JesScriptService {

	/** SCRIPT_CONTENT of (forWhat, ssId, resId), or null. */
	public String getScriptContent(String forWhat, String ssId, String resId) {
		return JdbcSupportDAO.queryForString("select SCRIPT_CONTENT from jes_script where FOR_WHAT = ? and SS_ID = ? and RES_ID = ?",
				new Object[] { forWhat, ssId, resId });
	}
}
