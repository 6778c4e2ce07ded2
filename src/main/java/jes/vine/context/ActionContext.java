package jes.vine.context;

import java.util.HashMap;

/**
 * 流程动作上下文
 */
public class ActionContext extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public static ActionContext getInstance() {
		return new ActionContext();
	}
}
