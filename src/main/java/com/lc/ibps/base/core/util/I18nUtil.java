/*
 * Resolves a message key first through Spring's MessageSource and then through the StateEnum text
 * for keys of the form state.<code>; any other key comes back unchanged. The MessageSource call
 * passes a null default, so a missing key returns null and triggers the fallback.
 */
package com.lc.ibps.base.core.util;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

import com.lc.ibps.api.base.constants.StateEnum;

/**
 * 国际化消息（i18n/messages.properties）。
 * <p>
 * 未配置的 {@code state.<code>} 取 StateEnum 的文本；其它未知 key 原样返回。参数按 MessageFormat 规则替换 {0}、{1}。
 */
public final class I18nUtil {

	private static final Logger logger = LoggerFactory.getLogger(I18nUtil.class);
	private static final String STATE_PREFIX = "state.";

	private I18nUtil() {
	}

	public static String getMessage(String key, Object... args) {
		if (key == null) {
			return null;
		}
		String message = fromMessageSource(key, args);
		if (message != null) {
			return message;
		}
		StateEnum state = stateOf(key);
		if (state == null) {
			return key;
		}
		// Without arguments, the enum text is returned unformatted, so any braces or quotes in it
		// stay literal.
		if (args == null || args.length == 0) {
			return state.getText();
		}
		// Formats with the current thread's locale, so the text "{0} not found" with the argument
		// "user" gives "user not found".
		return new MessageFormat(state.getText(), LocaleContextHolder.getLocale()).format(args);
	}

	private static String fromMessageSource(String key, Object[] args) {
		// If the context is not ready or has no MessageSource bean, the catch below returns null
		// and lookup falls through to the enum instead of failing.
		try {
			MessageSource source = AppUtil.getBean(MessageSource.class);
			return source.getMessage(key, args, null, LocaleContextHolder.getLocale());
		} catch (IllegalStateException | org.springframework.beans.BeansException e) {
			logger.debug("message source not available for {}: {}", key, e.getMessage());
			return null;
		}
	}

	/** state.<code> 对应的 StateEnum，不是此形式时返回 null */
	private static StateEnum stateOf(String key) {
		if (!key.startsWith(STATE_PREFIX)) {
			return null;
		}
		// The code is trimmed, so "state. 200" still matches the code 200.
		String code = key.substring(STATE_PREFIX.length()).trim();
		for (StateEnum state : StateEnum.values()) {
			if (String.valueOf(state.getCode()).equals(code)) {
				return state;
			}
		}
		return null;
	}
}
