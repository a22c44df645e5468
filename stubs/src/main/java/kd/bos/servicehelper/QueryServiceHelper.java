// Stand-in for the host platform (not the platform itself): queries on the in-memory store; rows come back projected
// on the selected fields (a referenced row as its id).
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.HostDataSet;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
	public static boolean exists(String entity, QFilter[] filters) {
		return !Store.query(entity, filters).isEmpty();
	}

	public static boolean exists(String entity, Object pk) {
		return Store.findById(entity, pk) != null;
	}

	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
		DynamicObjectCollection rows = new DynamicObjectCollection();
		rows.addAll(Store.select(entity, fields, filters, null));
		return rows;
	}

	public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
		List<DynamicObject> rows = Store.select(entity, fields, filters, null);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
		return HostDataSet.of(Store.select(entity, fields, filters, orderBy));
	}
}
