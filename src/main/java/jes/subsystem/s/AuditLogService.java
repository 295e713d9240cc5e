/*
 * Inserts audit records through insertSelective, which writes all nine columns, unset ones as
 * null.
 */
package jes.subsystem.s;

import java.util.List;

import jes.pub.entity.AuditLog;
import jes.subsystem.dao.AuditLogMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Writes audit log records.
 */
@Service
public class AuditLogService {

	@Autowired
	private AuditLogMapper auditLogMapper;

	public void addAuditLog(AuditLog log) {
		auditLogMapper.insertSelective(log);
	}

	/** All records in one transaction. */
	@Transactional
	public void insertBatchAuditLog(List<AuditLog> logs) {
		// A runtime exception from any insert rolls back the records already written in this call.
		for (AuditLog log : logs) {
			auditLogMapper.insertSelective(log);
		}
	}
}
