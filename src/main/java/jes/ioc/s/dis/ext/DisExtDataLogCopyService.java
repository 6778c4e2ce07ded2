/*
 * Guards the parent log-copy trigger: the copy runs only when DisCommonService.isOnlyStep is true
 * for the report, institution, date and next step in the context. Either way the method returns 0.
 */
package jes.ioc.s.dis.ext;

import jes.ioc.s.dis.DisCommonService;
import jes.ioc.s.dis.DisDataLogCopyService;
import jes.pub.vine.IActionTrigger;
import jes.vine.context.ActionContext;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DisExtDataLogCopyService extends DisDataLogCopyService implements IActionTrigger {
	private static final Logger logger = Logger.getLogger(DisExtDataLogCopyService.class);

	@Autowired
	private DisCommonService disCommonService;

	/***
	 *<p>Title: trigger</p>
	 * <p>Description:正式表非ETL数据日志拷贝前调用 </p>
	 *@param context
	 *@return
	 */
	@Override
	@Transactional(rollbackFor = { Exception.class })
	public int trigger(ActionContext context) {

		// Plain casts, so a missing key gives null and a non-String value throws
		// ClassCastException.
		String reportId = (String) context.get("reportId");
		String instId = (String) context.get("instId");
		String dataDate = (String) context.get("dataDate");
		String nextStepId = (String) context.get("nextStepId");

		// When isOnlyStep is false, nothing is copied and no error is raised.
		if (disCommonService.isOnlyStep(reportId, instId, dataDate, nextStepId)) {
			super.trigger(context);
		}

		// Always 0; the parent's result is dropped.
		return 0;
	}

}
