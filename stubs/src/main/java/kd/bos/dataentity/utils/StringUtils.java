// Stand-in for the host platform (not the platform itself):  string helpers; blank means null, or empty after trimming its text.
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;

public class StringUtils {
	public static boolean isBlank(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		if (value instanceof Map && !(value instanceof kd.bos.dataentity.entity.ILocaleString)) {
			return ((Map<?, ?>) value).isEmpty();
		}
		String text = value.toString();
		return text == null || text.trim().isEmpty();
	}

	public static boolean isNotBlank(Object value) {
		return !isBlank(value);
	}

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
