/*
 * Expands a template's target filter with the caller's parameters, and defaults BANK_ID to the
 * logged-in user's institution.
 */
package jes.dis.tools;

import java.util.HashMap;
import java.util.Map;

import jes.ioc.entity.dis.DisTemplateInfo;
import jes.pub.runtime.LoginManager;
import jes.utils.StringUtil;

/**
 * 模板辅助
 */
public class DisCommonHelper {

	/**
	 * 模板的数据过滤条件：以参数替换其中的 ${KEY}，BANK_ID 缺省为登录机构；模板没有过滤条件时为 null
	 */
	public static String buildTargetFilter(DisTemplateInfo template, Map<String, ?> params) {
		if (StringUtil.isBlank(template.getTargetFilter())) {
			return null;
		}
		// Copies the parameters, so adding the BANK_ID default leaves the caller's map unchanged.
		Map<String, Object> values = new HashMap<String, Object>(params);
		if (StringUtil.isEmpty(values.get("BANK_ID"))) {
			values.put("BANK_ID", LoginManager.getLogin().getInstId());
		}
		return StringUtil.makeTruthString(template.getTargetFilter(), values);
	}
}
