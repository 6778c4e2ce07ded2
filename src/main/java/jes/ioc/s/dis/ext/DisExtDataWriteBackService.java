/*
 * Guards the parent write-back trigger with DisCommonService.isOnlyStep. After a write-back that
 * reports rows, it refreshes step statistics unless the template is buffered. The method returns 0
 * in every path.
 */
package jes.ioc.s.dis.ext;

import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.s.dis.DisCommonService;
import jes.ioc.s.dis.DisDataWriteBackService;
import jes.pub.vine.IActionTrigger;
import jes.vine.context.ActionContext;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DisExtDataWriteBackService extends DisDataWriteBackService implements IActionTrigger {
	private static final Logger logger = Logger.getLogger(DisExtDataWriteBackService.class);

	@Autowired
	private DisCommonService disCommonService;

	/***
	 *<p>Title: trigger</p>
	 * <p>Description:数据回写前调用 </p>
	 *@param context
	 *@return
	 */
	@Override
	@Transactional(rollbackFor = { Exception.class })
	public int trigger(ActionContext context) {

		String reportId = (String) context.get("reportId");
		String instId = (String) context.get("instId");
		String dataDate = (String) context.get("dataDate");
		String flowId = (String) context.get("flowId");
		String nextStepId = (String) context.get("nextStepId");

		// Without this condition neither the write-back nor the statistics refresh runs.
		if (disCommonService.isOnlyStep(reportId, instId, dataDate, nextStepId)) {
			int r = super.trigger(context);

			// The template is read only after the write-back, and only to check its buffer flag.
			DisTemplateInfo info = disCommonService.getTemplate(reportId);
			/***
			 * 如果不是缓存型模板需要触发一次任务实例状态更新
			 */
			if (!"Y".equals(info.getBufferFlag()) && r > 0) {
				// Also skipped when write-back reports zero rows; r of 3 with buffer flag N
				// refreshes, while r of 0 does not.
				disCommonService.updateStepStatistics(reportId, instId, dataDate, flowId);
			}
		}

		// Returns 0 even when rows were written back.
		return 0;
	}

}
