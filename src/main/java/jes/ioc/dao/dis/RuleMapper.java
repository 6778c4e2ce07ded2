/*
 * MyBatis mapper that reads every rule and a template's rule settings.
 */
package jes.ioc.dao.dis;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Select;

import jes.ioc.entity.dis.Rule;

/**
 * 校验规则（dis_rule）与模板的规则配置（dis_verify_config）
 */
public interface RuleMapper {

	@Select("select RULE_ID, DOME_SQL from dis_rule")
	List<Rule> queryRule();

	/**
	 * param1 and param2 are the positional arguments. Rows with a null SS_ID apply to every
	 * subsystem, and results are ordered by RULE_IMP_ID.
	 */
	@Select("select RULE_IMP_ID, RULE_ID, COL_ID, FILTER_SQL, RULE_DES from dis_verify_config"
			+ " where TEMPLATE_ID=#{param1} and (SS_ID=#{param2} or SS_ID is null) order by RULE_IMP_ID")
	List<Map<String, String>> queryVerifyConfig(String templateId, String ssId);
}
