// Stand-in for the host platform (not the platform itself): the in-memory store of data rows by entity name,
// and of app metadata by id. It records every row saved or deleted, for the driver to print. A row that it gains or
// loses is also written to or deleted from the host's table behind its entity, where there is one (HostDatabase).
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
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
	private static final Map<String, JSONObject> FORMS = new LinkedHashMap<>();
	private static final Map<String, Map<String, Object>> STATE = new LinkedHashMap<>();
	private static final java.util.Deque<List<Runnable>> JOURNALS = new java.util.ArrayDeque<>();

	private Store() {
	}

	public static void reset() {
		ROWS.clear();
		APPS.clear();
		CHANGES.clear();
		IDS.set(100000);
		SESSIONS.clear();
		FORMS.clear();
		STATE.clear();
		JOURNALS.clear();
		HostDatabase.reset();
	}

	public static long nextId() {
		return IDS.incrementAndGet();
	}

	public static List<DynamicObject> rows(String entity) {
		return ROWS.computeIfAbsent(entity, TableRows::new);
	}

	/** An entity's rows, each also in the host's table behind the entity (if any) while it is in the list. */
	private static final class TableRows extends ArrayList<DynamicObject> {
		private static final long serialVersionUID = 1L;
		private final String entity;

		TableRows(String entity) {
			this.entity = entity;
		}

		@Override
		public boolean add(DynamicObject row) {
			HostDatabase.insert(entity, row);
			return super.add(row);
		}

		@Override
		public boolean addAll(Collection<? extends DynamicObject> rows) {
			rows.forEach(row -> HostDatabase.insert(entity, row));
			return super.addAll(rows);
		}

		@Override
		public boolean removeIf(Predicate<? super DynamicObject> which) {
			stream().filter(which).forEach(row -> HostDatabase.delete(entity, row));
			return super.removeIf(which);
		}

		@Override
		public boolean removeAll(Collection<?> rows) {
			return removeIf(rows::contains);
		}

		@Override
		public void clear() {
			removeIf(row -> true);
		}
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
		List<DynamicObject> before = new ArrayList<>(rows);
		rows.removeIf(old -> key.equals(String.valueOf(old.getPkValue())));
		rows.add(row.copy());
		String line = "[saved] " + row;
		CHANGES.add(line);
		journal(() -> {
			rows.clear();
			rows.addAll(before);
			CHANGES.remove(CHANGES.lastIndexOf(line));
		});
	}

	public static int delete(String entity, Predicate<DynamicObject> which) {
		List<DynamicObject> gone = rows(entity).stream().filter(which).collect(Collectors.toList());
		List<DynamicObject> before = new ArrayList<>(rows(entity));
		rows(entity).removeAll(gone);
		List<String> lines = gone.stream().map(row -> "[deleted] " + row).collect(Collectors.toList());
		CHANGES.addAll(lines);
		journal(() -> {
			rows(entity).clear();
			rows(entity).addAll(before);
			lines.forEach(line -> CHANGES.remove(CHANGES.lastIndexOf(line)));
		});
		return gone.size();
	}

	public static List<String> changes() {
		return CHANGES;
	}

	public static void putApp(AppMetadata app) {
		AppMetadata before = APPS.put(app.getId(), app);
		journal(() -> restore(APPS, app.getId(), before));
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

	/** Form metadata (the stand-in's JSON form of a form: id, number, name, modelType, ...) by id. */
	public static void putForm(JSONObject form) {
		JSONObject before = FORMS.put(form.getString("id"), form);
		journal(() -> restore(FORMS, form.getString("id"), before));
	}

	public static JSONObject form(String id) {
		return FORMS.get(id);
	}

	public static JSONObject removeForm(String id) {
		JSONObject before = FORMS.remove(id);
		journal(() -> restore(FORMS, id, before));
		return before;
	}

	/** A named in-memory map of the host (sessions, temp files, open pages, ...), emptied by reset. */
	public static Map<String, Object> state(String name) {
		return STATE.computeIfAbsent(name, k -> new LinkedHashMap<>());
	}

	/** The row projected on the selected fields ("a, b.c, count(id) as n, name appname" style; "*" or blank keeps all). */
	public static DynamicObject project(DynamicObject row, String fields) {
		if (fields == null || fields.isBlank() || "*".equals(fields.trim())) {
			return row.copy();
		}
		DynamicObject result = new DynamicObject(row.getDataEntityType().getName());
		for (String field : fields.split(",")) {
			String[] parts = field.trim().split("(?i)\\s+(as\\s+)?");
			Object value = row.get(parts[0]);
			result.set(parts.length > 1 ? parts[1] : parts[0], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
		}
		return result;
	}

	/** Copies of the rows that pass the filters, projected on the fields; "count(x) as n" gives one row with the count. */
	public static List<DynamicObject> select(String entity, String fields, QFilter[] filters, String orderBy) {
		List<DynamicObject> rows = query(entity, filters);
		if (fields != null && fields.trim().toLowerCase().startsWith("count(")) {
			DynamicObject count = new DynamicObject(entity);
			String[] parts = fields.trim().split("(?i)\\s+as\\s+");
			count.set(parts.length > 1 ? parts[1] : parts[0], rows.size());
			return new ArrayList<>(List.of(count));
		}
		sort(rows, orderBy, DynamicObject::get);
		return rows.stream().map(row -> project(row, fields)).collect(Collectors.toList());
	}

	/** Sorts by "field [asc|desc], ..." through the accessor; numbers by value, other values as text. */
	public static <T> void sort(List<T> rows, String orderBy, java.util.function.BiFunction<T, String, Object> get) {
		if (orderBy == null || orderBy.isBlank()) {
			return;
		}
		java.util.Comparator<T> order = (a, b) -> 0;
		for (String part : orderBy.split(",")) {
			String[] words = part.trim().split("\\s+");
			java.util.Comparator<T> one = (a, b) -> compare(get.apply(a, words[0]), get.apply(b, words[0]));
			order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
		}
		rows.sort(order);
	}

	public static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof DynamicObject) {
			a = ((DynamicObject) a).getPkValue();
		}
		if (b instanceof DynamicObject) {
			b = ((DynamicObject) b).getPkValue();
		}
		if (a instanceof java.util.Date && b instanceof java.util.Date) {
			return ((java.util.Date) a).compareTo((java.util.Date) b);
		}
		try {
			return new java.math.BigDecimal(a.toString().trim()).compareTo(new java.math.BigDecimal(b.toString().trim()));
		} catch (NumberFormatException e) {
			return a.toString().compareTo(b.toString());
		}
	}

	public static AppMetadata removeApp(String id) {
		AppMetadata before = APPS.remove(id);
		journal(() -> restore(APPS, id, before));
		return before;
	}

	/** Starts recording how to undo the store's changes (a transaction begins). */
	public static void beginJournal() {
		JOURNALS.push(new ArrayList<>());
	}

	/** Stops recording; with rollback, undoes the changes recorded since the matching beginJournal. */
	public static void endJournal(boolean rollback) {
		List<Runnable> undo = JOURNALS.pop();
		if (rollback) {
			for (int i = undo.size() - 1; i >= 0; i--) {
				undo.get(i).run();
			}
		}
	}

	private static void journal(Runnable undo) {
		if (!JOURNALS.isEmpty()) {
			JOURNALS.peek().add(undo);
		}
	}

	private static <T> void restore(Map<String, T> map, String key, T value) {
		if (value == null) {
			map.remove(key);
		} else {
			map.put(key, value);
		}
	}
}
