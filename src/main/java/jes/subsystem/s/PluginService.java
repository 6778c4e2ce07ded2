package jes.subsystem.s;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

import jes.subsystem.PluginCaller;

/**
 * 插件：某类型的全部 Spring bean
 */
@Service
public class PluginService {

	@Autowired
	private ApplicationContext applicationContext;

	public <T> void forEach(Class<T> pluginType, PluginCaller<T> caller) {
		for (T plugin : applicationContext.getBeansOfType(pluginType).values()) {
			caller.call(plugin);
		}
	}
}
