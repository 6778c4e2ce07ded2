package jes.vine.entity;

/**
 * 体系的任务定义
 */
public class TaskDefine {

	private String flows;

	public String getFlows() {
		return flows;
	}

	public void setFlows(String flows) {
		this.flows = flows;
	}
}
