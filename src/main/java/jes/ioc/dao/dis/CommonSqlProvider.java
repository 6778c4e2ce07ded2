/*
 * Builds the row and count queries for CommonMapper over params.tableName aliased t, and lets
 * JdbcUtil add conditions from the same params.
 */
package jes.ioc.dao.dis;

import java.util.Map;

import jes.utils.JdbcUtil;

/**
 * CommonMapper 的 SQL
 */
public class CommonSqlProvider {

	public String soloData(Map<String, String> params) {
		return JdbcUtil.makeSqlCondition(params, "select * from " + params.get("tableName") + " t where 1=1");
	}

	public String soloDataCount(Map<String, String> params) {
		return JdbcUtil.makeSqlCondition(params, "select count(*) from " + params.get("tableName") + " t where 1=1");
	}
}
