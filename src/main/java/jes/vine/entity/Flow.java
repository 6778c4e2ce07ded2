package jes.vine.entity;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * 流程
 */
public class Flow {

	private String flowId;

	private String flowName;

	private String firstStep;

	private List<Step> stepList;

	public String getFlowId() {
		return flowId;
	}

	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}

	public String getFlowName() {
		return flowName;
	}

	public void setFlowName(String flowName) {
		this.flowName = flowName;
	}

	public String getFirstStep() {
		return firstStep;
	}

	public void setFirstStep(String firstStep) {
		this.firstStep = firstStep;
	}

	public void setStepList(List<Step> stepList) {
		this.stepList = stepList;
	}

	/** 步骤号 -> 步骤，按步骤顺序；每次返回新的 Map */
	public LinkedHashMap<String, Step> getSteps() {
		LinkedHashMap<String, Step> steps = new LinkedHashMap<String, Step>();
		for (Step s : stepList) {
			steps.put(s.getStepId(), s);
		}
		return steps;
	}
}
