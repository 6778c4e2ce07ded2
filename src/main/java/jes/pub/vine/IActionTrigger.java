/*
 * Hook run by ActionService before or after an action; ActionService ignores the int result.
 */
package jes.pub.vine;

import jes.vine.context.ActionContext;

/**
 * 流程动作触发器
 */
public interface IActionTrigger {

	int trigger(ActionContext context);
}
