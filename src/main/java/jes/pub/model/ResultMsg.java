/*
 * Immutable outcome holding a success flag and a message of any type.
 */
package jes.pub.model;

/**
 * 处理结果
 */
public class ResultMsg {

	private boolean success;

	private Object message;

	public ResultMsg(boolean success, Object message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public Object getMessage() {
		return message;
	}
}
