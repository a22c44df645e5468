// Stand-in for the host platform (not the platform itself): the in-memory store of data rows by entity name,
// and of app metadata by id. It records every row saved or deleted, for the driver to print.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;

public final class Store {
	private static final Map<String, List<DynamicObject>> ROWS = new LinkedHashMap<>();
	private static final Map<String, AppMetadata> APPS = new LinkedHashMap<>();
	private static final List<String> CHANGES = new ArrayList<>();
	private static final AtomicLong IDS = new AtomicLong(100000);

	private Store() {
	}

	public static void reset() {
		ROWS.clear();
		APPS.clear();
		CHANGES.clear();
		IDS.set(100000);
		SESSIONS.clear();
	}

	public static long nextId() {
		return IDS.incrementAndGet();
	}

	public static List<DynamicObject> rows(String entity) {
		return ROWS.computeIfAbsent(entity, k -> new ArrayList<>());
	}

	/** Copies of the rows of the entity that pass every filter. */
	public static List<DynamicObject> query(String entity, QFilter[] filters) {
		return rows(entity).stream().filter(row -> QFilter.testAll(filters, row)).map(DynamicObject::copy)
				.collect(Collectors.toList());
	}

	public static DynamicObject findById(String entity, Object id) {
		String key = String.valueOf(id);
		return rows(entity).stream().filter(row -> key.equals(String.valueOf(row.getPkValue()))).findFirst()
				.map(DynamicObject::copy).orElse(null);
	}

	/** Inserts the row, or replaces the stored row with the same id; a row with no id gets a new one. */
	public static void save(DynamicObject row) {
		String entity = row.getDataEntityType().getName();
		if (row.getPkValue() == null || "".equals(row.getPkValue()) || Long.valueOf(0).equals(row.getPkValue())) {
			row.set("id", nextId());
		}
		List<DynamicObject> rows = rows(entity);
		String key = String.valueOf(row.getPkValue());
		rows.removeIf(old -> key.equals(String.valueOf(old.getPkValue())));
		rows.add(row.copy());
		CHANGES.add("[saved] " + row);
	}

	public static int delete(String entity, Predicate<DynamicObject> which) {
		List<DynamicObject> gone = rows(entity).stream().filter(which).collect(Collectors.toList());
		rows(entity).removeAll(gone);
		gone.forEach(row -> CHANGES.add("[deleted] " + row));
		return gone.size();
	}

	public static List<String> changes() {
		return CHANGES;
	}

	public static void putApp(AppMetadata app) {
		APPS.put(app.getId(), app);
	}

	public static AppMetadata app(String id) {
		return APPS.get(id);
	}

	public static List<AppMetadata> apps() {
		return new ArrayList<>(APPS.values());
	}

	/** A row of the entity from its JSON form: objects become referenced rows, arrays of objects entries. */
	public static DynamicObject fromJson(String entity, JSONObject json) {
		DynamicObject row = new DynamicObject(entity);
		json.forEach((name, value) -> row.set(name, fromJsonValue(value)));
		return row;
	}

	private static Object fromJsonValue(Object value) {
		if (value instanceof JSONObject) {
			return fromJson(null, (JSONObject) value);
		}
		if (value instanceof JSONArray && !((JSONArray) value).isEmpty() && ((JSONArray) value).get(0) instanceof JSONObject) {
			DynamicObjectCollection entry = new DynamicObjectCollection();
			((JSONArray) value).forEach(item -> entry.add(fromJson(null, (JSONObject) item)));
			return entry;
		}
		return value;
	}

	private static final Map<String, Map<String, String>> SESSIONS = new LinkedHashMap<>();

	/** The attributes of a user session. */
	public static Map<String, String> session(String sessionId) {
		return SESSIONS.computeIfAbsent(sessionId, k -> new LinkedHashMap<>());
	}
}
