package jes.pub.runtime;

/**
 * Database kinds the SQL forms are chosen by; any other database takes the Oracle forms.
 */
public enum DBType {
	mysql, sqlserver, oracle
}
