// Stand-in for the host platform (not the platform itself):  saves rows into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;

public class SaveServiceHelper {
	public static Object[] save(DynamicObject[] dataEntities) {
		for (DynamicObject row : dataEntities) {
			Store.save(row);
		}
		return dataEntities;
	}

	public static void update(DynamicObject dataEntity) {
		Store.save(dataEntity);
	}

	public static Object[] save(MainEntityType type, DynamicObject[] dataEntities) {
		return save(dataEntities);
	}
}
