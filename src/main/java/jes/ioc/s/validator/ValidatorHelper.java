/*
 * Runs verification for a TemplateInfo through DisTigerVerifyService. When a record is present,
 * only that record is checked. Otherwise the template is verified with paTableSubVal passed in
 * both last positions.
 */
package jes.ioc.s.validator;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import jes.ioc.entity.validator.TemplateInfo;
import jes.ioc.s.dis.ext.DisTigerVerifyService;

/**
 * 校验入口：一条记录，或某主表记录（paTableSubVal）下的子表数据；返回不通过的数量
 */
@Service
public class ValidatorHelper {

	@Autowired
	private DisTigerVerifyService disTigerVerifyService;

	public int executeVerify(TemplateInfo info) {
		Map<String, Object> record = info.getRecord();
		if (record != null) {
			// String.valueOf turns a missing DIS_BANK_ID or DIS_DATA_DATE into the text "null",
			// not a null reference.
			return disTigerVerifyService.singleVerify(info.getTemplateId(), String.valueOf(record.get("DIS_BANK_ID")),
					String.valueOf(record.get("DIS_DATA_DATE")), record);
		}
		return disTigerVerifyService.verify(info.getTemplateId(), null, null, null, info.getPaTableSubVal(),
				info.getPaTableSubVal());
	}
}
