// Stand-in for the host platform (not the platform itself): custom-control schemas; the insert SQL of a schema is
// that of its bos_devp_controlschema row (empty when there is none).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.InsertSql;
import kd.bos.host.Store;

public class ControlSchemaServiceHelper {
	public static String getInsertSql(String schemaId) {
		DynamicObject row = Store.findById("bos_devp_controlschema", schemaId);
		return row == null ? "" : InsertSql.of("bos_devp_controlschema", row);
	}
}
