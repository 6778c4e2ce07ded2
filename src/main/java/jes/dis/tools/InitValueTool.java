/*
 * Resolves a column's init-value keyword into a value: the bank id or data date fixed at
 * construction, a new UUID, today's date, the current time or the logged-in user's id. Any other
 * keyword is returned as its own literal value.
 */
package jes.dis.tools;

import jes.pub.runtime.LoginManager;
import jes.utils.DateUtil;
import jes.utils.StringUtil;

/**
 * 列的初始值：uuId、bankId、dataDate、today、nowTime、userId，其它值按原文
 */
public class InitValueTool {

	/** 记录中放填报机构的键 */
	public static final String INIT_BANK_ID = "INIT_BANK_ID";

	/** 记录中放数据日期的键 */
	public static final String INIT_DATA_DATE = "INIT_DATA_DATE";

	private final String bankId;

	private final String dataDate;

	public InitValueTool(String bankId, String dataDate, String itemTypeArguments) {
		this.bankId = bankId;
		this.dataDate = dataDate;
	}

	public String getInitValue(String initValueKey) {
		// Guards the switch, which would throw on a null string.
		if (initValueKey == null) {
			return null;
		}
		switch (initValueKey) {
		case "uuId":
			return StringUtil.getUUID();
		case "bankId":
			return bankId;
		case "dataDate":
			return dataDate;
		case "today":
			return DateUtil.getToday();
		case "nowTime":
			return DateUtil.getNowTime();
		case "userId":
			return LoginManager.getUserId();
		default:
			return initValueKey;
		}
	}
}
