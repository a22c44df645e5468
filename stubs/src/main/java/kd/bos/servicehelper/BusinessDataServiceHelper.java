// Stand-in for the host platform (not the platform itself):  reads and creates business data rows in the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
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

	/**
	 * The fields argument is ignored in this stub, so the whole stored row comes back, unlike the
	 * platform, which loads only the listed properties of the entity.
	 */
	public static DynamicObject loadSingleFromCache(Object pk, String entityName, String fields) {
		return Store.findById(entityName, pk);
	}

	public static DynamicObject loadSingleFromCache(String entityName, String fields, QFilter[] filters) {
		List<DynamicObject> rows = Store.query(entityName, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static DynamicObject loadSingle(Object pk, String entityName, String fields) {
		return Store.findById(entityName, pk);
	}

	public static DynamicObject loadSingle(String entityName, String fields, QFilter[] filters) {
		return loadSingleFromCache(entityName, fields, filters);
	}

	public static DynamicObject[] load(String entityName, String fields, QFilter[] filters) {
		return load(entityName, fields, filters, null);
	}

	public static DynamicObject[] load(String entityName, String fields, QFilter[] filters, String orderBy) {
		return load(entityName, fields, filters, orderBy, Integer.MAX_VALUE);
	}

	public static DynamicObject[] load(String entityName, String fields, QFilter[] filters, String orderBy, int top) {
		List<DynamicObject> rows = Store.query(entityName, filters);
		Store.sort(rows, orderBy, DynamicObject::get);
		return rows.stream().limit(top).toArray(DynamicObject[]::new);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String fields, QFilter[] filters) {
		return loadFromCache(entityName, fields, filters, null);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String fields, QFilter[] filters, String orderBy) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (DynamicObject row : load(entityName, fields, filters, orderBy)) {
			map.put(row.getPkValue(), row);
		}
		return map;
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return Store.findById(entityName, pk);
	}

	public static void delete(kd.bos.dataentity.metadata.IDataEntityType type, Object[] pks) {
		kd.bos.servicehelper.operation.DeleteServiceHelper.delete(type, pks);
	}
}
