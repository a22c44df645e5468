// Stand-in for the host platform (not the platform itself):  function permissions, kept as perm_userperm rows of the store ({userid, entitynum, permitemid}).
package kd.bos.servicehelper.permission;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {
	public static boolean checkFunctionPermission(long userId, String entityNum, String permItemId) {
		QFilter filter = new QFilter("userid", "=", userId).and("entitynum", "=", entityNum).and("permitemid", "=", permItemId);
		return !Store.query("perm_userperm", new QFilter[]{filter}).isEmpty();
	}
}
