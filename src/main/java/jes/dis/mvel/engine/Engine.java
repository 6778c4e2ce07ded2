/*
 * Evaluates an MVEL expression string with the map supplying its variables, and returns MVEL's raw
 * result.
 */
package jes.dis.mvel.engine;

import java.util.Map;

import org.mvel2.MVEL;

/**
 * 校验公式引擎（MVEL）
 */
public class Engine {

	/** 以 vars 为变量计算公式 */
	public static Object express(String script, Map<String, Object> vars) throws Exception {
		return MVEL.eval(script, vars);
	}
}
