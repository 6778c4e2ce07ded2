/*
 * Runs the parent extraction trigger, then refreshes step statistics for the report, institution,
 * date and flow in the context. Both steps share one transaction, and the parent's result is
 * returned.
 */
package jes.ioc.s.dis.ext;

import jes.ioc.s.dis.DisCommonService;
import jes.ioc.s.dis.DisDataExtractionService;
import jes.pub.vine.IActionTrigger;
import jes.vine.context.ActionContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DisExtDataExtractionService extends DisDataExtractionService implements IActionTrigger {

	@Autowired
	private DisCommonService commonService;

	@Override
	@Transactional(rollbackFor = { Exception.class })
	public int trigger(ActionContext context) {
		// Runs first, so the statistics below include its rows; if the refresh throws, the
		// rollback undoes the extraction too.
		int r = super.trigger(context);
		
		// All four keys must be in the context, or toString throws before the refresh.
		String reportId = context.get("reportId").toString();
		String instId = context.get("instId").toString();
		String dataDate = context.get("dataDate").toString();
		String flowId = context.get("flowId").toString();
		
		commonService.updateStepStatistics(reportId, instId, dataDate, flowId);
		
		return r;
	}

}
