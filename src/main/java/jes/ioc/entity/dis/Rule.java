/*
 * Bean for a dis_rule row loaded by RuleMapper.queryRule: RULE_ID and its DOME_SQL text.
 */
package jes.ioc.entity.dis;

/**
 * 校验规则：按数据库区分的规则SQL
 */
public class Rule {

	private String ruleId;

	private String domeSql;

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public String getDomeSql() {
		return domeSql;
	}

	public void setDomeSql(String domeSql) {
		this.domeSql = domeSql;
	}


}
