/*
 * Database types; JdbcSupportDAO.getDbType maps the jes.db.type setting to one by exact name.
 */
package jes.pub.runtime;

/**
 * 数据库类型
 */
public enum DBType {
	oracle, db2, mysql, sqlserver
}
