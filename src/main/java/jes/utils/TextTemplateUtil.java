package jes.utils;

import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Velocity 模板合并，模板位于 classpath（开头的 / 可有可无）
 */
public class TextTemplateUtil {

	private static final VelocityEngine ENGINE;

	static {
		Properties p = new Properties();
		p.setProperty("resource.loaders", "class");
		p.setProperty("resource.loader.class.class",
				"org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
		p.setProperty("resource.default_encoding", "UTF-8");
		ENGINE = new VelocityEngine(p);
		ENGINE.init();
	}

	public static String mergingByClassPath(String classPath) {
		return mergingByClassPath(classPath, null);
	}

	public static String mergingByClassPath(String classPath, Map<String, ?> model) {
		String path = classPath.startsWith("/") ? classPath.substring(1) : classPath;
		Template template = ENGINE.getTemplate(path, "UTF-8");
		VelocityContext context = new VelocityContext();
		if (model != null) {
			for (Map.Entry<String, ?> e : model.entrySet()) {
				context.put(e.getKey(), e.getValue());
			}
		}
		StringWriter w = new StringWriter();
		template.merge(context, w);
		return w.toString();
	}
}
