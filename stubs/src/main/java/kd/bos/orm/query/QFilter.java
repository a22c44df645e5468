// Stand-in for the host platform (not the platform itself): a filter, evaluated on the store's rows.
// Operators: =, !=, <>, >, <, >=, <=, in, not in, like, not like, is null, is not null; joined by and/or.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	private final List<QFilter> ands = new ArrayList<>();
	private final List<QFilter> ors = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase(Locale.ROOT);
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		ands.add(filter);
		return this;
	}

	public QFilter or(QFilter filter) {
		ors.add(filter);
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public String getProperty() {
		return property;
	}

	public Object getValue() {
		return value;
	}

	/** True when the row passes this filter, with its and/or parts (and binds tighter than or). */
	public boolean test(DynamicObject row) {
		boolean result = matches(row);
		for (QFilter and : ands) {
			result = result && and.test(row);
		}
		for (QFilter or : ors) {
			result = result || or.test(row);
		}
		return result;
	}

	public static boolean testAll(QFilter[] filters, DynamicObject row) {
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null && !filter.test(row)) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean matches(DynamicObject row) {
		Object actual = row.get(property);
		switch (cp) {
		case "=":
			return same(actual, value);
		case "!=":
		case "<>":
			return !same(actual, value);
		case "in":
			return values().stream().anyMatch(v -> same(actual, v));
		case "not in":
			return values().stream().noneMatch(v -> same(actual, v));
		case "like":
			return like(actual);
		case "not like":
			return !like(actual);
		case "is null":
			return actual == null || "".equals(actual);
		case "is not null":
			return actual != null && !"".equals(actual);
		case ">":
			return compare(actual) > 0;
		case "<":
			return compare(actual) < 0;
		case ">=":
			return compare(actual) >= 0;
		case "<=":
			return compare(actual) <= 0;
		default:
			throw new UnsupportedOperationException("QFilter operator " + cp);
		}
	}

	private List<Object> values() {
		List<Object> list = new ArrayList<>();
		if (value instanceof Collection) {
			list.addAll((Collection<?>) value);
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(Array.get(value, i));
			}
		} else {
			list.add(value);
		}
		return list;
	}

	private boolean like(Object actual) {
		if (actual == null || value == null) {
			return false;
		}
		StringBuilder regex = new StringBuilder();
		for (char c : value.toString().toCharArray()) {
			regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text(actual)).matches();
	}

	private int compare(Object actual) {
		if (actual instanceof Number && value instanceof Number) {
			return Double.compare(((Number) actual).doubleValue(), ((Number) value).doubleValue());
		}
		return text(actual).compareTo(text(value));
	}

	private static boolean same(Object a, Object b) {
		// the database keeps an empty text as one space, so blank texts are equal
		return a == null || b == null ? a == b : text(a).equals(text(b)) || text(a).isBlank() && text(b).isBlank();
	}

	private static String text(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value ? "1" : "0";
		}
		if (value instanceof DynamicObject) {
			return String.valueOf(((DynamicObject) value).getPkValue());
		}
		return String.valueOf(value);
	}
}
