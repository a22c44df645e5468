// Stand-in for the host platform (not the platform itself): the developer portal's switches, from the system
// property of the same name ("true" turns one on); and who may work on an app or cloud: a resource named by
// bos_devp_gitpermission rows ({resourceid, user}) is open only to the users they name, any other to everyone.
package kd.bos.servicehelper.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class GitPermissionUtil {
	public static Object getParameter(String key) {
		return Boolean.getBoolean(key);
	}

	/** {success, message}: whether the current user may work on the arg's app (bizappid or appid) or cloud (bizcloudid). */
	public static Map<String, Object> verifyPermission(JSONObject arg, String operateKey, String scope) {
		String id = arg.getString("cloud".equals(scope) ? "bizcloudid" : arg.containsKey("bizappid") ? "bizappid" : "appid");
		List<DynamicObject> grants = Store.query("bos_devp_gitpermission", new QFilter[]{new QFilter("resourceid", "=", id)});
		Map<String, Object> result = new HashMap<>();
		boolean allowed = grants.isEmpty() || grants.stream().anyMatch(g -> RequestContext.get().getUserId().equals(g.getString("user")));
		result.put("success", allowed);
		result.put("message", allowed ? "" : "当前用户没有该资源的操作权限。");
		return result;
	}

	/**
	 * {success, message}: refused when the form the arg names (bizid, formid or id) is locked (bos_app_locking) by an
	 * account other than the current user's.
	 */
	public static Map<String, Object> verifyLock(JSONObject arg, String operateKey) {
		String formId = null;
		for (String key : new String[]{"bizid", "formid", "id"}) {
			formId = formId == null || formId.isEmpty() ? arg.getString(key) : formId;
		}
		DynamicObject form = formId == null ? null : Store.findById("bos_formmeta", formId);
		String account = form == null ? null : GitLockAppUtil.getLockInfo(form.getString("number"));
		boolean free = account == null || account.equals(RequestContext.get().getUserName());
		Map<String, Object> result = new HashMap<>();
		result.put("success", free);
		result.put("message", free ? "" : "页面已被" + account + "锁定。");
		return result;
	}
}
