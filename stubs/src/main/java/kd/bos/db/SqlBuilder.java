// Stand-in for the host platform (not the platform itself): SQL put together from parts (joined by spaces) and
// their parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	public SqlBuilder append(String part, Object... values) {
		sql.append(sql.length() == 0 ? "" : " ").append(part);
		params.addAll(Arrays.asList(values));
		return this;
	}

	/** " field IN (?, ...)" with the values as parameters; no values match nothing. */
	public SqlBuilder appendIn(String field, Object[] values) {
		if (values.length == 0) {
			return append("1 = 0");
		}
		return append(field + " IN (" + String.join(",", Collections.nCopies(values.length, "?")) + ")", values);
	}

	public String getSql() {
		return sql.toString();
	}

	public Object[] getParams() {
		return params.toArray();
	}
}
