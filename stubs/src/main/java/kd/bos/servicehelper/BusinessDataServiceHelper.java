// Stand-in for the host platform (not the platform itself):  reads and creates business data rows in the in-memory store.
package kd.bos.servicehelper;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(entityName);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return Store.findById(entityName, pk);
	}

	/** The rows that pass the filters by id, in the order of the clause (fields, each optionally asc or desc). */
	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters,
			String orderBy) {
		Comparator<DynamicObject> order = (a, b) -> 0;
		for (String part : orderBy == null ? new String[0] : orderBy.split(",")) {
			String[] words = part.trim().split("\\s+");
			Comparator<DynamicObject> field = Comparator.comparing(row -> row.get(words[0]), BusinessDataServiceHelper::compare);
			order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? field.reversed() : field);
		}
		Map<Object, DynamicObject> rows = new LinkedHashMap<>();
		Store.query(entityName, filters).stream().sorted(order).forEach(row -> rows.put(row.getPkValue(), row));
		return rows;
	}

	private static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		return a.toString().compareTo(b.toString());
	}

	public static DynamicObject loadSingle(Object pk, String entityName, String fields) {
		return Store.findById(entityName, pk);
	}

	public static DynamicObject loadSingle(String entityName, String fields, QFilter[] filters) {
		return Store.query(entityName, filters).stream().findFirst().orElse(null);
	}
}
