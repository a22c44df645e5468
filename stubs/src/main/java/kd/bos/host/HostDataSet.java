// Stand-in for the host platform (not the platform itself): a data set over a list of rows (field -> value), with
// the joins, the projection and the ordering the code uses.
package kd.bos.host;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

public class HostDataSet implements DataSet {
	private final List<Map<String, Object>> rows;

	public HostDataSet(List<Map<String, Object>> rows) {
		this.rows = rows;
	}

	/** The data set of store rows (already projected). */
	public static HostDataSet of(List<DynamicObject> objects) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (DynamicObject object : objects) {
			Map<String, Object> row = new LinkedHashMap<>();
			object.getValues().forEach((k, v) -> row.put(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
			rows.add(row);
		}
		return new HostDataSet(rows);
	}

	@Override
	public Iterator<Row> iterator() {
		List<Row> list = new ArrayList<>();
		rows.forEach(row -> list.add(new MapRow(row)));
		return list.iterator();
	}

	@Override
	public JoinDataSet join(DataSet other, JoinType type) {
		return new Join(this, (HostDataSet) other, type);
	}

	@Override
	public DataSet orderBy(String[] fields) {
		List<Map<String, Object>> sorted = new ArrayList<>(rows);
		Store.sort(sorted, String.join(",", fields), Map::get);
		return new HostDataSet(sorted);
	}

	/**
	 * Closing does nothing here, as the rows are only a list in memory; the host's data set frees
	 * its resources when it is closed.
	 */
	@Override
	public void close() {
	}

	private static final class Join implements JoinDataSet {
		private final HostDataSet left;
		private final HostDataSet right;
		private final JoinType type;
		private String leftField;
		private String rightField;
		private String[] leftFields;
		private String[] rightFields;

		Join(HostDataSet left, HostDataSet right, JoinType type) {
			this.left = left;
			this.right = right;
			this.type = type;
		}

		@Override
		public JoinDataSet on(String leftField, String rightField) {
			this.leftField = leftField;
			this.rightField = rightField;
			return this;
		}

		@Override
		public JoinDataSet select(String[] leftFields, String[] rightFields) {
			this.leftFields = leftFields;
			this.rightFields = rightFields;
			return this;
		}

		@Override
		public DataSet finish() {
			List<Map<String, Object>> result = new ArrayList<>();
			for (Map<String, Object> l : left.rows) {
				boolean matched = false;
				for (Map<String, Object> r : right.rows) {
					if (l.get(leftField) != null && Store.compare(l.get(leftField), r.get(rightField)) == 0) {
						matched = true;
						result.add(combine(l, r));
					}
				}
				if (!matched && type == JoinType.LEFT) {
					result.add(combine(l, new LinkedHashMap<>()));
				}
			}
			return new HostDataSet(result);
		}

		private Map<String, Object> combine(Map<String, Object> l, Map<String, Object> r) {
			Map<String, Object> row = new LinkedHashMap<>();
			for (String field : leftFields) {
				row.put(field, l.get(field));
			}
			for (String field : rightFields) {
				row.put(field, r.get(field));
			}
			return row;
		}
	}

	private static final class MapRow implements Row {
		private final Map<String, Object> values;

		MapRow(Map<String, Object> values) {
			this.values = values;
		}

		@Override
		public Object get(String field) {
			return values.get(field);
		}

		@Override
		public String getString(String field) {
			Object value = values.get(field);
			return value == null ? null : value.toString();
		}

		@Override
		public Boolean getBoolean(String field) {
			Object value = values.get(field);
			return value instanceof Boolean ? (Boolean) value
					: value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
		}

		@Override
		public Date getDate(String field) {
			Object value = values.get(field);
			if (value == null || value instanceof Date) {
				return (Date) value;
			}
			if (value instanceof Number) {
				return new Date(((Number) value).longValue());
			}
			String text = value.toString();
			try {
				return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
			} catch (ParseException e) {
				throw new IllegalArgumentException("not a date: " + text, e);
			}
		}
	}

	/** The rows that pass every comparison "field op value" (op =, <> or !=; value null, 'text' or a number) of an "and" list. */
	@Override
	public DataSet filter(String expression) {
		List<Map<String, Object>> kept = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			boolean pass = true;
			for (String term : expression.trim().split("(?i)\\s+and\\s+")) {
				// A term with another operator, such as > or <=, fails the pattern and throws
				// here; the host's filter takes fuller expressions.
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\s*(\\w+)\\s*(<>|!=|=)\\s*(.*?)\\s*").matcher(term);
				if (!m.matches()) {
					throw new UnsupportedOperationException("data set filter " + term);
				}
				Object actual = row.get(m.group(1));
				boolean same = "null".equalsIgnoreCase(m.group(3)) ? actual == null
						: actual != null && Store.compare(actual, m.group(3).replaceAll("^'(.*)'$", "$1")) == 0;
				pass = pass && "=".equals(m.group(2)) == same;
			}
			if (pass) {
				kept.add(row);
			}
		}
		return new HostDataSet(kept);
	}

	private int cursor;

	@Override
	public boolean hasNext() {
		return cursor < rows.size();
	}

	@Override
	public Row next() {
		return new MapRow(rows.get(cursor++));
	}
}
