/*
 * Keeps the Spring ApplicationContext in a static field once Spring calls setApplicationContext,
 * so static code can get beans, read properties and publish events. Bean and event calls throw
 * IllegalStateException before that point, while property reads fall back to null or the given
 * default.
 */
package com.lc.ibps.base.core.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Spring 上下文静态访问：取 Bean、读配置、发布事件。
 */
@Component
public class AppUtil implements ApplicationContextAware {

	/**
	 * Volatile, so a context set on the startup thread is visible to worker threads.
	 */
	private static volatile ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		setContext(applicationContext);
	}

	private static void setContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	/** 当前上下文，未启动时抛出 IllegalStateException */
	private static ApplicationContext requireContext() {
		// The field is read once into a local, so the null check and the later use see the same
		// value.
		ApplicationContext ctx = context;
		if (ctx == null) {
			throw new IllegalStateException("Spring ApplicationContext is not ready");
		}
		return ctx;
	}

	public static <T> T getBean(Class<T> clazz) {
		return requireContext().getBean(clazz);
	}

	/** 读配置，没有时返回 null（上下文未就绪时也返回 null） */
	public static String getProperty(String key) {
		ApplicationContext ctx = context;
		return ctx == null ? null : ctx.getEnvironment().getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		ApplicationContext ctx = context;
		return ctx == null ? defaultValue : ctx.getEnvironment().getProperty(key, defaultValue);
	}

	public static <T> T getProperty(String key, Class<T> type, T defaultValue) {
		ApplicationContext ctx = context;
		// The Environment converts the raw string to the requested type, for example "true"
		// becomes Boolean.TRUE; the default is used when the key is absent.
		return ctx == null ? defaultValue : ctx.getEnvironment().getProperty(key, type, defaultValue);
	}

	/** 发布 Spring 应用事件 */
	public static void publishEvent(Object event) {
		requireContext().publishEvent(event);
	}
}
