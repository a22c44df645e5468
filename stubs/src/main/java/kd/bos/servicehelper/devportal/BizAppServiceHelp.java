// Stand-in for the host platform (not the platform itself): app services; they answer from the in-memory store and
// metadata store. A runtime app is an app row that is enabled (deploystatus "2") and visible.
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.host.Store;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;

public class BizAppServiceHelp {
	public static AppMetadata getAppMetaByID(String appId) {
		return Store.app(appId);
	}

	/** The runtime apps of the cloud, each as the JSON text {id, number, name}. */
	public static List<String> getRuntimeMainConsoleInfoByCloudId(String cloudId) {
		QFilter[] filters = {new QFilter("bizcloud", "=", cloudId), new QFilter("deploystatus", "=", "2"),
				new QFilter("visible", "in", new Object[]{"1", "true"})};
		List<String> apps = new ArrayList<>();
		for (DynamicObject row : Store.query("bos_devportal_bizapp", filters)) {
			ILocaleString name = row.getLocaleString("name");
			JSONObject app = new JSONObject(true);
			app.put("id", row.getString("id"));
			app.put("number", row.getString("number"));
			app.put("name", name == null ? null : name.getLocaleValue());
			apps.add(app.toJSONString());
		}
		return apps;
	}

	/**
	 * The custom-control schemas of the app: its bos_devp_controlschema rows (id, name, bizappid, isv, moduleid and
	 * the entry fileinfo of {url, ...}), each as {schemaId, schemaName, isvId, moduleId, fileInfo}. An app that is not
	 * there is an error.
	 */
	public static List<java.util.Map<String, Object>> getCustomerCtlResourcesByAppId(String appId) {
		if (Store.app(appId) == null) {
			throw new kd.bos.exception.KDBizException("app " + appId + " does not exist");
		}
		List<java.util.Map<String, Object>> schemas = new ArrayList<>();
		for (DynamicObject row : Store.query("bos_devp_controlschema", new QFilter[]{new QFilter("bizappid", "=", appId)})) {
			List<java.util.Map<String, Object>> files = new ArrayList<>();
			row.getDynamicObjectCollection("fileinfo").forEach(file -> files.add(new java.util.LinkedHashMap<>(file.getValues())));
			java.util.Map<String, Object> schema = new java.util.LinkedHashMap<>();
			schema.put("schemaId", row.getString("id"));
			schema.put("schemaName", row.getString("name"));
			schema.put("isvId", row.getString("isv"));
			schema.put("moduleId", row.getString("moduleid"));
			schema.put("fileInfo", files);
			schemas.add(schema);
		}
		return schemas;
	}

	/** The app of the form with this number (its bos_formmeta row's bizappid); null when there is no such form. */
	public static String getAppIdByFormNum(String formNumber) {
		return Store.query("bos_formmeta", new QFilter[]{new QFilter("number", "=", formNumber)}).stream().findFirst()
				.map(row -> row.getString("bizappid")).orElse(null);
	}
}
