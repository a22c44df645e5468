// Stand-in for the host platform (not the platform itself): the developer portal's switches, from the system
// property of the same name ("true" turns one on); and the check that the developer may work on an app.
package kd.bos.servicehelper.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.isv.ISVService;

public class GitPermissionUtil {
	public static Object getParameter(String key) {
		return Boolean.getBoolean(key);
	}

	/**
	 * Whether the current developer may work on the app named by the argument's "bizappid": its bos_devportal_bizapp
	 * row must belong to the developer. Gives "success" and, when refused, "message".
	 */
	public static Map<String, Object> verifyPermission(JSONObject arg, String operateKey, String scope) {
		String appId = arg.getString("bizappid");
		DynamicObject app = Store.findById("bos_devportal_bizapp", appId);
		String isv = ISVService.getISVInfo().getId();
		boolean own = app != null && isv != null && isv.equals(app.getString("isv"));
		Map<String, Object> result = new HashMap<>();
		result.put("success", own);
		if (!own) {
			result.put("message", "no permission: the app " + appId + " does not belong to the developer " + isv);
		}
		return result;
	}
}
