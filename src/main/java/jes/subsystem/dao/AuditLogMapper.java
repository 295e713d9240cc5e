package jes.subsystem.dao;

import jes.pub.entity.AuditLog;

import org.apache.ibatis.annotations.Insert;

/**
 * The audit log (table jes_audit_log).
 */
public interface AuditLogMapper {

	String INSERT = "insert into jes_audit_log (SS_ID, OPER_TYPE, OPER_OBJECT, OPER_OBJECT_KEY, OPER_USER, USER_CNAME,"
			+ " OPER_DATE_TIME, AUTIT_DATE_TIME, OPER_CONTENT) values (#{ssId}, #{operType}, #{operObject},"
			+ " #{operObjectKey}, #{operUser}, #{userCname}, #{operDateTime}, #{autitDateTime}, #{operContent})";

	@Insert(INSERT)
	int insert(AuditLog record);

	/** The table has no defaults, so the unset fields are written as null like in insert. */
	@Insert(INSERT)
	int insertSelective(AuditLog record);
}
