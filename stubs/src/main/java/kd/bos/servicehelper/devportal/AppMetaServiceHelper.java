// Stand-in for the host platform (not the platform itself):  reads app metadata from the in-memory metadata store.
package kd.bos.servicehelper.devportal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.host.Store;
import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.metadata.devportal.AppMetadata;

public class AppMetaServiceHelper {
	private static final String BIZAPP = "bos_devportal_bizapp";

	public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean runtime) {
		return Store.app(appId);
	}

	public static AppFunctionPacketElement getFunctionPacketById(String unitId, String appId, boolean runtime) {
		AppMetadata app = Store.app(appId);
		return app == null ? null : app.getAppFunctionPackets().stream().filter(unit -> unitId != null && unitId.equals(unit.getId()))
				.findFirst().orElse(null);
	}

	public static List<DeployFile> getAppDeployFile(String appId) {
		return MetadataDao.getAppDeployFile(appId);
	}

	public static String getIsvByAppId(String appId) {
		AppMetadata app = Store.app(appId);
		return app == null ? null : app.getIsv();
	}

	/**
	 * Keeps the app's metadata and writes its bos_devportal_bizapp row. Refused ({success: false, message}) when the
	 * number is blank or another app has it.
	 */
	public static Map<String, Object> save(AppMetadata app) {
		Map<String, Object> result = check(app.getId(), app.getNumber());
		if (!(Boolean) result.get("success")) {
			return result;
		}
		Store.putApp(app);
		DynamicObject row = Store.findById(BIZAPP, app.getId());
		row = row == null ? new DynamicObject(BIZAPP) : row;
		row.set("id", app.getId());
		row.set("number", app.getNumber());
		row.set("name", app.getName());
		row.set("bizcloud", app.getBizCloudID());
		row.set("type", app.getDevType());
		row.set("isv", app.getIsv());
		row.set("parentid", app.getParentId());
		row.set("mainformid", app.getAppElement().getMainFormID());
		row.set("mainformname", app.getAppElement().getMainFormName());
		Store.save(row);
		return result;
	}

	/** Saves the bos_devportal_bizapp row and brings the app's metadata in line with it (same checks as above). */
	public static Map<String, Object> save(DynamicObject appRow) {
		String id = appRow.getString("id");
		Map<String, Object> result = check(id, appRow.getString("number"));
		if (!(Boolean) result.get("success")) {
			return result;
		}
		AppMetadata app = Store.app(id);
		AppMetadata fresh = convertDynamicObjectsToAppMetadata(new DynamicObject[]{appRow});
		if (app != null) {
			fresh.setAppFunctionPackets(app.getAppFunctionPackets());
			fresh.setAppElement(app.getAppElement());
		}
		Store.putApp(fresh);
		DynamicObject row = new DynamicObject(BIZAPP);
		row.getValues().putAll(appRow.getValues());
		row.set("bizcloud", fresh.getBizCloudID());
		Store.save(row);
		return result;
	}

	private static Map<String, Object> check(String id, String number) {
		Map<String, Object> result = new HashMap<>();
		boolean taken = Store.apps().stream().anyMatch(other -> number != null && number.equals(other.getNumber()) && !other.getId().equals(id));
		result.put("success", StringUtils.isNotBlank(number) && !taken);
		if (StringUtils.isBlank(number)) {
			result.put("message", "the app has no number");
		} else if (taken) {
			result.put("message", "the number " + number + " is taken by another app");
		}
		return result;
	}

	/**
	 * The app's metadata from its bos_devportal_bizapp row (the first object) and its bos_devp_metadataunit rows (the
	 * others); a group with no id gets a new one, and an app with no developer the current one.
	 */
	public static AppMetadata convertDynamicObjectsToAppMetadata(DynamicObject[] objects) {
		DynamicObject row = objects[0];
		AppMetadata app = new AppMetadata();
		app.setId(row.getString("id"));
		app.setNumber(row.getString("number"));
		app.setName(LocaleString.fromMap(row.getLocaleString("name")));
		app.setDevType(row.getString("type"));
		Object cloud = row.get("bizcloud");
		app.setBizCloudID(cloud instanceof DynamicObject ? String.valueOf(((DynamicObject) cloud).getPkValue())
				: cloud != null ? cloud.toString() : row.getString("bizcloud_id"));
		app.setIsv(StringUtils.isBlank(row.getString("isv")) ? ISVService.getISVInfo().getId() : row.getString("isv"));
		app.setParentId(row.getString("parentid"));
		for (int i = 1; i < objects.length; i++) {
			DynamicObject unitRow = objects[i];
			AppFunctionPacketElement unit = new AppFunctionPacketElement();
			unit.setId(StringUtils.isBlank(unitRow.getString("id")) ? DBServiceHelper.genStringId() : unitRow.getString("id"));
			unit.setNumber(unitRow.getString("number"));
			unit.setName(LocaleString.fromMap(unitRow.getLocaleString("name")));
			unit.setType(unitRow.getString("type"));
			unit.setSeq(unitRow.getInt("seq"));
			unit.setParentId(StringUtils.isBlank(unitRow.getString("parentunitid")) ? "" : unitRow.getString("parentunitid"));
			unit.setDescription(LocaleString.fromMap(unitRow.getLocaleString("description")));
			app.getAppFunctionPackets().add(unit);
		}
		return app;
	}

	/** Removes the app's metadata and its bos_devportal_bizapp row. */
	public static void deleteApp(String appId) {
		Store.removeApp(appId);
		Store.delete(BIZAPP, row -> appId.equals(String.valueOf(row.getPkValue())));
	}

	public static AppMetadata loadAppMetadataById(String appId, boolean runtime) {
		return Store.app(appId);
	}

	public static String getIsvByApp(AppMetadata app) {
		return app == null ? null : app.getIsv();
	}

	public static AppMetadata loadAppMetadataById(String appId) {
		return Store.app(appId);
	}

	/** Removes the function group from the app's metadata. */
	public static void deleteFunctionPacketById(String unitId, String appId) {
		AppMetadata app = Store.app(appId);
		if (app != null && app.getAppFunctionPackets().removeIf(unit -> unit.getId().equals(unitId))) {
			Store.putApp(app);
			Store.changes().add("[unit deleted] " + unitId + " of app " + appId);
		}
	}
}
