// Stand-in for the host platform (not the platform itself):  page locks, kept as bos_app_locking rows of the store.
package kd.bos.servicehelper.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.host.Store;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class GitLockAppUtil {
	private static final String LOCKING = "bos_app_locking";

	/** The account that holds the lock of the form, or null when it is not locked. */
	public static String getLockInfo(String formNumber) {
		return Store.query(LOCKING, new QFilter[]{new QFilter("formnumber", "=", formNumber)}).stream().findFirst()
				.map(row -> row.getString("account")).orElse(null);
	}

	public static void deleteLockInfo(String formNumber) {
		QFilter filter = new QFilter("formnumber", "=", formNumber);
		Store.delete(LOCKING, filter::test);
	}

	public static AppFunctionPacketElement getFunctionById(String appId, String unitId) {
		AppMetadata app = Store.app(appId);
		return app == null ? null : app.getAppFunctionPackets().stream().filter(p -> unitId != null && unitId.equals(p.getId()))
				.findFirst().orElse(null);
	}

	public static DynamicObject getAppInfo(String appId) {
		return Store.findById("bos_devportal_bizapp", appId);
	}

	/** The pages with their lock: "lockaccount" is the account that holds the page's lock, when one does. */
	public static JSONArray getLockForms(String appId, String unitId, JSONArray pages) {
		for (int i = 0; i < pages.size(); i++) {
			JSONObject page = pages.getJSONObject(i);
			String account = getLockInfo(page.getString("number"));
			if (account != null) {
				page.put("lockaccount", account);
			}
		}
		return pages;
	}

	/** Whether the form (by id) is locked. */
	public static boolean isLockFormById(String formId) {
		DynamicObject form = Store.findById("bos_formmeta", formId);
		return form != null && getLockInfo(form.getString("number")) != null;
	}
}
