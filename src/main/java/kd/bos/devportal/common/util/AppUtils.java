package kd.bos.devportal.common.util;

import java.io.File;
import java.util.Date;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Shared helpers of the developer portal: the current developer, resource ownership, permissions, the operation
 * log, the SVN settings of an app and the session keys of SVN credentials.
 */
public class AppUtils {
	private static final String BIZAPP = "bos_devportal_bizapp";
	private static final String BIZCLOUD = "bos_devportal_bizcloud";

	private AppUtils() {
	}

	/** Writes an operation-log record; it never throws, since it is called from catch and finally blocks. */
	public static void addLog(String bizObj, String opName, String opDescription) {
		// The whole record, including the read of the request context, is inside the try, so no
		// failure escapes.
		try {
			DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log");
			log.set("bizobj", bizObj);
			log.set("opname", opName);
			log.set("opdescription", opDescription);
			log.set("user", RequestContext.get().getUserName());
			log.set("time", new Date());
			SaveServiceHelper.save(new DynamicObject[]{log});
		} catch (RuntimeException e) {
			// the log is best effort
		}
	}

	/** The current tenant's developer (ISV) code. */
	public static String getDeveloperInfo() {
		return ISVService.getISVInfo().getId();
	}

	/** The developer (ISV) of the app; empty when the app has none. */
	public static String getIsvByAppId(String bizAppId) {
		DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, BIZAPP);
		// Both a missing app and an app with no isv give "", never null.
		return app == null || app.getString("isv") == null ? "" : app.getString("isv");
	}

	public static boolean checkResourceBelongsToCurDeveloper(String bizAppId) {
		return belongsToCurDeveloper(BIZAPP, bizAppId);
	}

	public static boolean checkCloudResourceBelongsToCurDeveloper(String bizCloudId) {
		return belongsToCurDeveloper(BIZCLOUD, bizCloudId);
	}

	private static boolean belongsToCurDeveloper(String entity, String id) {
		DynamicObject resource = BusinessDataServiceHelper.loadSingleFromCache(id, entity);
		// A blank isv never matches. Otherwise the codes are compared ignoring case.
		return resource != null && StringUtils.isNotBlank(resource.getString("isv"))
				&& resource.getString("isv").equalsIgnoreCase(getDeveloperInfo());
	}

	/** Whether the current user holds the permission item on the form. */
	public static boolean checkPagePermission(String formNumber, String permItemId) {
		// The user id is parsed as a long; a non-numeric id throws NumberFormatException.
		return PermissionServiceHelper.checkFunctionPermission(Long.parseLong(RequestContext.get().getUserId()),
				formNumber, permItemId);
	}

	/**
	 * Whether the page or script may be deleted: it must belong to the current developer (a resource with no
	 * developer of its own belongs to its app's). Otherwise the view shows why. Before a page is deleted from the page
	 * list, a page with unit tests asks whether to delete them too.
	 */
	public static boolean checkDeleteResource(String resId, String bizAppId, IFormView view, String type, String scene) {
		// Type "script" reads ide_pluginscript; any other type reads bos_formmeta.
		DynamicObject resource = BusinessDataServiceHelper.loadSingleFromCache(resId,
				"script".equals(type) ? "ide_pluginscript" : "bos_formmeta");
		String isv = resource == null ? null : resource.getString("isv");
		if (StringUtils.isBlank(isv)) {
			isv = getIsvByAppId(bizAppId);
		}
		// When the resource cannot be loaded, messages show the id given.
		String number = resource == null ? resId : resource.getString("script".equals(type) ? "txt_scriptnumber" : "number");
		// isv is never null here: getIsvByAppId returns "" at worst.
		if (isv.equalsIgnoreCase(getDeveloperInfo())) {
			if ("page".equals(type) && "devportal".equals(scene) && QueryServiceHelper.exists("ide_unit_test_detail",
					new QFilter[]{new QFilter("txt_object_id", "=", number)})) {
				// The page number is kept in the page cache for the "deletepageunittest" confirm
				// callback, which runs after this method has returned.
				view.getService(IPageCache.class).put("pagenumber", number);
				view.showConfirm(String.format(ResManager.loadKDString("页面“%s”有单元测试，是否一并删除？", "AppUtils_1",
						"bos-devportal-common"), number), MessageBoxOptions.YesNo, new ConfirmCallBackListener("deletepageunittest"));
			}
			// Deletion is allowed at once; the confirm only concerns the unit tests and is
			// answered later.
			return true;
		}
		view.showTipNotification(String.format(ResManager.loadKDString("资源“%s”不属于当前开发商，不能删除。", "AppUtils_0",
				"bos-devportal-common"), number));
		return false;
	}

	/** Where a metadata file goes in an export folder: <path>/metadata/<file name>. */
	public static String getMetaXmlPath(String fileName, String path) {
		return path + File.separator + "metadata" + File.separator + fileName;
	}

	/** The SVN root of the app (the svnpath of its bos_devportal_bizapp row); blank when it is not configured. */
	public static String getSVNPathByAppId(String bizAppId) {
		DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, BIZAPP);
		// A missing app gives null, unlike getIsvByAppId's "".
		return app == null ? null : app.getString("svnpath");
	}

	/** The session attribute that keeps the SVN credentials of a repository path. */
	public static String getSessionKey(String svnPath, String sessionId) {
		return "svn_" + sessionId + "_" + svnPath;
	}

	/** A session id the client sent, or a new one when it sent none. */
	public static String sessionId(String sessionId) {
		// The strings "undefined" and "null" count as no id. Each such call makes a new UUID, so
		// the caller must keep the id returned.
		return StringUtils.isBlank(sessionId) || "undefined".equals(sessionId) || "null".equals(sessionId)
				? UUID.randomUUID().toString() : sessionId;
	}

	/** The plain password of a password that may come encoded (as stored) or plain. */
	public static String plainPassword(String passWord) {
		try {
			// Any failure to decode is taken to mean the value is already plain.
			return Encrypters.decode(passWord);
		} catch (Exception e) {
			// not encoded: it is the password itself
			return passWord;
		}
	}

	/** The session id kept in the svndiff form's "old_svnmsg" page-cache value. */
	public static String getSessionIdForSvnDiff(String oldSvnMsg) {
		// The cached value is the session id itself, so it is returned unchanged.
		return oldSvnMsg;
	}

	/** The session attribute that keeps the SVN credentials for the diff form, apart from getSessionKey's. */
	public static String getSessionKeyForSvnDiff(String svnPath, String sessionId) {
		// The "svndiff_" prefix keeps these keys apart from the "svn_" keys of the same path and
		// session.
		return "svndiff_" + sessionId + "_" + svnPath;
	}

	/** Deletes a file, or a folder with all it holds. */
	public static void deleteKd(File file) {
		// listFiles gives null for a plain file, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteKd(child);
			}
		}
		// Children go first because a folder must be empty to be deleted. The result is ignored,
		// so a file that cannot be deleted stays without notice.
		file.delete();
	}
}
