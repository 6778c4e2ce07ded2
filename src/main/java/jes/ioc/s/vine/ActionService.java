/*
 * Executes one workflow action inside a transaction. processSwitch picks the action from the
 * context and records its target step. It then runs the before triggers (B), which may veto the
 * action, moves the business row to the target step, and runs the after triggers (A). Triggers are
 * Spring beans named in vine_action_trigger. Any exception thrown rolls back the transaction.
 */
package jes.ioc.s.vine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import jes.pub.model.ResultMsg;
import jes.pub.vine.IActionCheck;
import jes.pub.vine.IActionTrigger;
import jes.utils.StringUtil;
import jes.vine.context.ActionContext;
import jes.vine.entity.Action;

/**
 * 流程动作的执行：前置检查与触发器、数据流转、后置触发器
 */
@Service
public class ActionService {

	@Autowired
	private FlowService flowService;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private ApplicationContext applicationContext;

	public List<Action> getActionList(String flowId, String stepId) {
		return flowService.getActions(flowId, stepId);
	}

	/**
	 * 执行上下文中的动作（flowId、stepId、actionId；没有 actionId 时取步骤的第一个动作）
	 */
	@Transactional(rollbackFor = Exception.class)
	public ResultMsg processSwitch(ActionContext context) {
		String flowId = (String) context.get("flowId");
		String stepId = (String) context.get("stepId");
		String actionId = (String) context.get("actionId");
		Action action;
		// Without an actionId, the step's first action by ACTION_ORDER is used. With one, an empty
		// stepId becomes null, so getAction searches every step.
		if (StringUtil.isEmpty(actionId)) {
			List<Action> actions = flowService.getActions(flowId, stepId);
			action = actions.isEmpty() ? null : actions.get(0);
		} else {
			action = flowService.getAction(flowId, StringUtil.isEmpty(stepId) ? null : stepId, actionId);
		}
		if (action == null) {
			return new ResultMsg(false, "流程[" + flowId + "]步骤[" + stepId + "]没有动作[" + actionId + "]");
		}
		// Set before any trigger runs, so both B and A triggers can read the target step.
		context.put("nextStepId", action.getToStepId());

		String refused = runTriggers(action, "B", context);
		// A refused check returns normally rather than throwing, so the transaction still commits
		// whatever earlier B triggers wrote.
		if (refused != null) {
			return new ResultMsg(false, action.getActionName() + "未通过检查[" + refused + "]");
		}
		Object tableName = context.get("tableName");
		Object pkParams = context.get("pkParams");
		// The row is moved only when both tableName and pkParams are non-empty. pkParams is a
		// where fragment whose placeholders follow the three step values. For example, "ID=?" with
		// pkArgs [7] binds (toStep, fromStep, statusAlias, 7).
		if (!StringUtil.isEmpty(tableName) && !StringUtil.isEmpty(pkParams)) {
			List<Object> args = new ArrayList<Object>(Arrays.asList(action.getToStepId(), action.getFromStepId(),
					action.getStatusAlias()));
			args.addAll(pkArgs(context));
			jdbcTemplate.update("update " + tableName
					+ " set DIS_CURR_STEP=?, DIS_PRE_STEP=?, DIS_FLOW_STATUS=? where " + pkParams, args.toArray());
		}
		// The after-trigger result is ignored. A failing check here stops the remaining A
		// triggers, but success is still reported.
		runTriggers(action, "A", context);
		return new ResultMsg(true, "操作成功");
	}

	/** 主键条件（pkParams）中 ? 的值：上下文的 pkArgs，没有时为空 */
	public static List<?> pkArgs(ActionContext context) {
		Object pkArgs = context.get("pkArgs");
		// When present, pkArgs must be a List, or the cast fails.
		return pkArgs == null ? new ArrayList<Object>() : (List<?>) pkArgs;
	}

	/** 依次执行触发器，检查不通过时返回其 bean 名 */
	private String runTriggers(Action action, String beforeAfter, ActionContext context) {
		List<String> beans = jdbcTemplate.queryForList(
				"select TRIGGER_BEAN from vine_action_trigger where FLOW_ID=? and ACTION_ID=? and BEFORE_AFTER=? order by TRIGGER_ORDER",
				String.class, action.getFlowId(), action.getActionId(), beforeAfter);
		for (String name : beans) {
			Object bean = applicationContext.getBean(name);
			// A bean implementing both interfaces has its check run first, and trigger runs only
			// if the check passes. A bean implementing neither interface is skipped. An unknown
			// name makes getBean throw, which rolls back the action.
			if (bean instanceof IActionCheck && !((IActionCheck) bean).check(context)) {
				return name;
			}
			if (bean instanceof IActionTrigger) {
				((IActionTrigger) bean).trigger(context);
			}
		}
		return null;
	}
}
