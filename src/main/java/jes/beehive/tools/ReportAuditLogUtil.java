/*
 * Builds an audit log entry for a report status operation, keyed by subsystem, report, bank and
 * data date, and returns it without saving it.
 */
package jes.beehive.tools;

import jes.beehive.entity.ReportStatus;
import jes.pub.entity.AuditLog;
import jes.subsystem.s.MessagesSupport;

/**
 * 报表状态审计日志工具类
 */
public class ReportAuditLogUtil {

	public static AuditLog addAuditLogs(ReportStatus rs,String operType, String operUserId, String operDateTime) {
		String[] args = { rs.getSsId(), rs.getReportId(), rs.getBankId(), rs.getDataDate() };
		// The four key fields fill a logger message template to make the object key text.
		String operObjectKey = MessagesSupport.getLoggerMessage(
				"beehive.src.jes.beehive.tools.ReportAuditLogUtil.ook", args);
		AuditLog log = new AuditLog();
		log.setSsId(rs.getSsId());
		log.setOperType(operType);
		log.setOperObject("BEEHIVE_REPORT_STATUS");
		log.setOperObjectKey(operObjectKey);
		log.setOperUser(operUserId);
		log.setOperDateTime(operDateTime);
		return log;
	}

}
