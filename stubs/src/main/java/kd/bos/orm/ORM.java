// Stand-in for the host platform (not the platform itself): the object-relational access to the in-memory store.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ORM {
	public static ORM create() {
		return new ORM();
	}

	public int delete(String entityName, QFilter[] filters) {
		return Store.delete(entityName, row -> QFilter.testAll(filters, row));
	}

	public DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(entityName);
	}

	public void insert(DynamicObject row) {
		Store.save(row);
	}

	/** The first row of the entity that passes the filters, projected on the fields; null when there is none. */
	public DynamicObject queryOne(String entityName, String fields, QFilter[] filters) {
		return Store.select(entityName, fields, filters, null).stream().findFirst().orElse(null);
	}

	public boolean exists(String entityName, QFilter[] filters) {
		return !Store.query(entityName, filters).isEmpty();
	}
}
