package jes.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 字符串工具
 */
public class StringUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static final Pattern VAR = Pattern.compile("\\$\\{([^}]*)\\}");

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	/** null、空串、空Map、空集合均视为空 */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof String) {
			return ((String) o).length() == 0;
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		if (o instanceof java.util.Collection) {
			return ((java.util.Collection<?>) o).isEmpty();
		}
		return o.toString().length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** 空或字面量 null */
	public static boolean isNullValue(String s) {
		return isBlank(s) || "null".equalsIgnoreCase(s.trim());
	}

	public static boolean isNumeric(String s) {
		if (isBlank(s)) {
			return false;
		}
		try {
			new java.math.BigDecimal(s.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean isY(String s) {
		return "Y".equalsIgnoreCase(s);
	}

	public static String nvl(String value, String fallback) {
		return isEmpty(value) ? fallback : value;
	}

	public static String safeCut(String s, int maxLength) {
		if (s == null || s.length() <= maxLength) {
			return s;
		}
		return s.substring(0, maxLength);
	}

	public static String getUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String jsonFromObject(Object o) {
		try {
			return MAPPER.writeValueAsString(o);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static Map<String, Object> mapFromjson(String json) {
		try {
			return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {
			});
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** 以map中的值替换文本中的 ${KEY}，缺少的键替换为空串 */
	public static String makeTruthString(String template, Map<String, ?> values) {
		if (template == null) {
			return null;
		}
		Matcher m = VAR.matcher(template);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Object v = values == null ? null : values.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : String.valueOf(v)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public static String getErrorStackString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** 取最底层原因的信息 */
	public static String getErrorDetailMessage(Throwable t) {
		Throwable c = t;
		while (c.getCause() != null && c.getCause() != c) {
			c = c.getCause();
		}
		return c.getMessage();
	}
}
