/*
 * Provides a broad emptiness test over strings, arrays, collections and maps, and a reflective
 * copy that moves only non-null, type-compatible bean properties from one object to another.
 */
package com.lc.ibps.base.core.util;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.util.ClassUtils;

/**
 * Bean 工具：空值判断、非空属性复制。
 */
public final class BeanUtils {

	private BeanUtils() {
	}

	/**
	 * 为空：null、空白字符串、长度为 0 的数组、空集合、空 Map。其它对象不为空。
	 */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof CharSequence) {
			// Whitespace-only text counts as empty, so "  " is empty but " a " is not.
			return o.toString().trim().isEmpty();
		}
		// Array.getLength also handles primitive arrays, such as a new int[0].
		if (o.getClass().isArray()) {
			return Array.getLength(o) == 0;
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		return false;
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	/**
	 * 把 source 中可读且非 null 的属性复制到 target 中同名、可写且类型相容的属性。
	 */
	public static void copyNotNullProperties(Object target, Object source) {
		// If either side is null, the copy does nothing.
		if (target == null || source == null) {
			return;
		}
		BeanWrapper src = PropertyAccessorFactory.forBeanPropertyAccess(source);
		BeanWrapper tgt = PropertyAccessorFactory.forBeanPropertyAccess(target);
		for (PropertyDescriptor pd : src.getPropertyDescriptors()) {
			String name = pd.getName();
			// Skips source properties that have no getter and target properties that cannot be
			// written; the class property is always dropped here because it has no setter.
			if (pd.getReadMethod() == null || !tgt.isWritableProperty(name)) {
				continue;
			}
			Object value = src.getPropertyValue(name);
			// A null source value never overwrites the target, and a type mismatch such as a
			// String going into an Integer property is skipped rather than converted.
			if (value != null && ClassUtils.isAssignableValue(tgt.getPropertyType(name), value)) {
				tgt.setPropertyValue(name, value);
			}
		}
	}
}
