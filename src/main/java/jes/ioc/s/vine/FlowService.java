/*
 * Reads workflow definitions through BeanPropertyRowMapper: a flow with its steps, the actions
 * leaving a step, or one action. getFlow and getAction return null when nothing matches, while
 * getActions returns an empty list.
 */
package jes.ioc.s.vine;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import jes.vine.entity.Action;
import jes.vine.entity.Flow;
import jes.vine.entity.Step;

/**
 * 流程定义（vine_flow、vine_step、vine_action）
 */
@Service
public class FlowService {

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/** 流程及其步骤，未定义时为 null */
	public Flow getFlow(String flowId) {
		List<Flow> flows = jdbcTemplate.query("select FLOW_ID, FLOW_NAME, FIRST_STEP from vine_flow where FLOW_ID=?",
				new BeanPropertyRowMapper<Flow>(Flow.class), flowId);
		if (flows.isEmpty()) {
			return null;
		}
		Flow flow = flows.get(0);
		// Steps are loaded only after the flow is found, ordered by STEP_ORDER.
		flow.setStepList(jdbcTemplate.query(
				"select STEP_ID, STEP_NAME, CONFIG from vine_step where FLOW_ID=? order by STEP_ORDER",
				new BeanPropertyRowMapper<Step>(Step.class), flowId));
		return flow;
	}

	/** 步骤上的动作，按顺序 */
	public List<Action> getActions(String flowId, String fromStepId) {
		return jdbcTemplate.query("select * from vine_action where FLOW_ID=? and FROM_STEP_ID=? order by ACTION_ORDER",
				new BeanPropertyRowMapper<Action>(Action.class), flowId, fromStepId);
	}

	/** 动作，fromStepId 为空时不按步骤过滤；没有时为 null */
	public Action getAction(String flowId, String fromStepId, String actionId) {
		// fromStepId is bound twice so that "(FROM_STEP_ID=? or ? is null)" drops the step filter
		// when it is null. If the action id leaves several steps, the first by ACTION_ORDER wins.
		List<Action> actions = jdbcTemplate.query(
				"select * from vine_action where FLOW_ID=? and ACTION_ID=? and (FROM_STEP_ID=? or ? is null) order by ACTION_ORDER",
				new BeanPropertyRowMapper<Action>(Action.class), flowId, actionId, fromStepId, fromStepId);
		return actions.isEmpty() ? null : actions.get(0);
	}
}
