package jes.beehive.entity;

import java.util.Map;

/**
 * Answer of a data sync, sent to the page as JSON: the synced cells with their new values, and
 * the messages to show. success is true once cells were synced, even if some reports then
 * failed verification.
 */
public class DataSyncResult {
	private Map<String, String> syncCellMap;
	private String msg;

	public boolean isSuccess() {
		return syncCellMap != null;
	}
	public Map<String, String> getSyncCellMap() {
		return syncCellMap;
	}
	public void setSyncCellMap(Map<String, String> syncCellMap) {
		this.syncCellMap = syncCellMap;
	}
	public String getMsg() {
		return msg;
	}

	/**
	 * Appends a message; messages are separated by a line break for the page.
	 */
	public void addMsg(String message) {
		msg = msg == null ? message : msg + "</BR>" + message;
	}
}
