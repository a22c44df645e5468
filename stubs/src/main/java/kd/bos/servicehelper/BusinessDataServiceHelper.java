// Stand-in for the host platform (not the platform itself):  reads and creates business data rows in the in-memory store.
package kd.bos.servicehelper;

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

	public static DynamicObject loadSingle(Object pk, String entityName, String fields) {
		return Store.findById(entityName, pk);
	}

	public static DynamicObject loadSingle(String entityName, String fields, QFilter[] filters) {
		return Store.query(entityName, filters).stream().findFirst().orElse(null);
	}
}
