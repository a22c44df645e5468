// Stand-in for the host platform (not the platform itself): form metadata, read from the store's bos_formmeta rows.
// A deploy or a runtime rebuild is recorded among the store's changes.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class MetadataDao {
	public static String getNumberById(String formId) {
		DynamicObject form = Store.findById("bos_formmeta", formId);
		return form == null ? null : form.getString("number");
	}

	public static String getAppIdByFormId(String formId) {
		DynamicObject form = Store.findById("bos_formmeta", formId);
		return form == null ? null : form.getString("bizappid");
	}

	public static void deployMetadata(String content, String unitId, String appId) {
		Store.changes().add("[deployed] app " + appId + ", unit " + unitId + ": " + content);
	}

	public static void rebuildRuntimeMetaById(String formId) {
		Store.changes().add("[runtime rebuilt] " + formId);
	}
}
