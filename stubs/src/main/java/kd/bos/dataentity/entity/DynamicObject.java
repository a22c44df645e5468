// Stand-in for the host platform (not the platform itself): a data row, kept as a property map.
// A dotted name ("bizapp.number") reads through a referenced row; "bizapp_id" reads the id of the reference bizapp.
// A field read as multilingual gives a LocaleString, an empty one when the field holds nothing. Property names are
// found whatever their case, as on the platform.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObject {
	private final String entityName;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public DynamicObject() {
		this((String) null);
	}

	public DynamicObject(String entityName) {
		this.entityName = entityName;
	}

	public DynamicObject(IDataEntityType type) {
		this(type == null ? null : type.getName());
	}

	public IDataEntityType getDataEntityType() {
		return () -> entityName;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public Object get(String name) {
		name = key(name);
		if (!values.containsKey(name) && name.endsWith("_id") && values.containsKey(key(name.substring(0, name.length() - 3)))) {
			return get(name.substring(0, name.length() - 3) + ".id");
		}
		if (values.containsKey(name) || !name.contains(".")) {
			return values.get(name);
		}
		int dot = name.indexOf('.');
		Object ref = values.get(key(name.substring(0, dot)));
		if (ref instanceof DynamicObject) {
			return ((DynamicObject) ref).get(name.substring(dot + 1));
		}
		return "id".equals(name.substring(dot + 1)) ? ref : null;
	}

	public Object get(int index) {
		return new ArrayList<>(values.values()).get(index);
	}

	public void set(String name, Object value) {
		values.put(key(name), value);
	}

	public boolean containsProperty(String name) {
		return values.containsKey(key(name));
	}

	/** The row's name of the property, whatever the case of the given name (property names are not case-sensitive). */
	private String key(String name) {
		return values.containsKey(name) ? name : values.keySet().stream().filter(name::equalsIgnoreCase).findFirst().orElse(name);
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public String getString(int index) {
		Object value = get(index);
		return value == null ? null : value.toString();
	}

	public int getInt(String name) {
		Object value = get(name);
		return value == null ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
	}

	public long getLong(String name) {
		Object value = get(name);
		return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
	}

	@SuppressWarnings("unchecked")
	public ILocaleString getLocaleString(String name) {
		Object value = get(name);
		if (value instanceof ILocaleString) {
			return (ILocaleString) value;
		}
		return value == null ? new LocaleString() : value instanceof Map ? LocaleString.fromMap((Map<String, String>) value) : new LocaleString(value.toString());
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) values.computeIfAbsent(key(name), k -> new DynamicObjectCollection());
	}

	public Object getPkValue() {
		return values.get(key("id"));
	}

	public DataEntityState getDataEntityState() {
		return new DataEntityState(values.containsKey("id"));
	}

	/** A shallow copy, as a read hands out. */
	public DynamicObject copy() {
		DynamicObject copy = new DynamicObject(entityName);
		copy.values.putAll(values);
		return copy;
	}

	@Override
	public String toString() {
		return (entityName == null ? "" : entityName + " ") + JSON.toJSONString(plain(values), SerializerFeature.WriteDateUseDateFormat);
	}

	private static Object plain(Object value) {
		if (value instanceof DynamicObject) {
			return plain(((DynamicObject) value).values);
		}
		if (value instanceof Map) {
			Map<Object, Object> map = new LinkedHashMap<>();
			((Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v)));
			return map;
		}
		if (value instanceof Iterable) {
			List<Object> list = new ArrayList<>();
			((Iterable<?>) value).forEach(v -> list.add(plain(v)));
			return list;
		}
		return value;
	}
}
