/*
 * Holds a button's script-template classpath and renders that template with a model through
 * TextTemplateUtil.
 */
package jes.pub.model;

import java.util.Map;

import jes.utils.TextTemplateUtil;

/**
 * 扩展按钮：其脚本模板的 classpath 路径
 */
public class ButtonModel {

	private final String httlJsClassPath;

	public ButtonModel(String httlJsClassPath) {
		this.httlJsClassPath = httlJsClassPath;
	}

	public String getHttlJsClassPath() {
		return httlJsClassPath;
	}

	/** 按模型合并按钮脚本，没有配置按钮时为空串 */
	public String getScript(Map<String, Object> model) {
		// A null path yields an empty string, and the template engine is not called.
		return httlJsClassPath == null ? "" : TextTemplateUtil.mergingByClassPath(httlJsClassPath, model);
	}
}
