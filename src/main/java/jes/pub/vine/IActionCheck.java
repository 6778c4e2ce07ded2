/*
 * Veto hook: ActionService stops the action when a bean's check returns false.
 */
package jes.pub.vine;

import jes.vine.context.ActionContext;

/**
 * 流程动作前置检查，返回 false 时动作不执行
 */
public interface IActionCheck {

	boolean check(ActionContext context);
}
