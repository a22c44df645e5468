// Stand-in for the host platform (not the platform itself): queries the rows of the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = new DynamicObjectCollection();
		rows.addAll(Store.query(entityName, filters));
		return rows;
	}

	public static DynamicObject queryOne(String entityName, String fields, QFilter[] filters) {
		return Store.query(entityName, filters).stream().findFirst().orElse(null);
	}
}
