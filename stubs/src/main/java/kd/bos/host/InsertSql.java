// Stand-in for the host platform (not the platform itself): the text of an insert statement that puts a store row into
// the table of its entity, as the export services of the stand-in write pre-installed data (entries are left out, a
// referenced row is its id).
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class InsertSql {
	private InsertSql() {
	}

	public static String of(String table, DynamicObject row) {
		List<String> columns = new ArrayList<>();
		List<String> values = new ArrayList<>();
		row.getValues().forEach((name, value) -> {
			if (!(value instanceof DynamicObjectCollection)) {
				Object plain = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
				columns.add(name);
				values.add(plain == null ? "null" : plain instanceof Number || plain instanceof Boolean ? plain.toString()
						: "'" + plain.toString().replace("'", "''") + "'");
			}
		});
		return "insert into " + table + " (" + String.join(", ", columns) + ") values (" + String.join(", ", values) + ");";
	}
}
