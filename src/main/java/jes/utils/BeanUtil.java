package jes.utils;

import java.util.Arrays;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Bean property copies.
 */
public final class BeanUtil {

	private BeanUtil() {
	}

	/** Copies the readable properties of source onto the writable ones of target. */
	public static void copyProperties(Object source, Object target) {
		BeanUtils.copyProperties(source, target);
	}

	/**
	 * Sets each map entry on the bean property of the same name, converting the value to the property's type.
	 * Entries without a writable property, and those named in ignoreProperties (may be null), are skipped.
	 */
	public static void map2Bean(Map<String, Object> map, Object bean, String[] ignoreProperties) {
		BeanWrapper bw = PropertyAccessorFactory.forBeanPropertyAccess(bean);
		for (Map.Entry<String, Object> e : map.entrySet()) {
			if (bw.isWritableProperty(e.getKey())
					&& (ignoreProperties == null || !Arrays.asList(ignoreProperties).contains(e.getKey()))) {
				bw.setPropertyValue(e.getKey(), e.getValue());
			}
		}
	}
}
