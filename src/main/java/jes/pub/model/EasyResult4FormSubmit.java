/*
 * Form-submit result that is itself an insertion-ordered map, so success and msg come first and
 * the setters only overwrite keys.
 */
package jes.pub.model;

import java.util.LinkedHashMap;

/**
 * 表单提交结果：{success, msg, result, ...其它键}
 */
public class EasyResult4FormSubmit extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public EasyResult4FormSubmit(boolean success, String msg) {
		put("success", success);
		put("msg", msg);
	}

	public boolean isSuccess() {
		// A missing or non-Boolean success value reads as false.
		return Boolean.TRUE.equals(get("success"));
	}

	public void setSuccess(boolean success) {
		put("success", success);
	}

	public void setMsg(String msg) {
		put("msg", msg);
	}

	public void setResult(Object result) {
		put("result", result);
	}
}
