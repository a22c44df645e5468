// Stand-in for the host platform (not the platform itself): the developer portal's switches, from the system
// property of the same name ("true" turns one on).
package kd.bos.servicehelper.util;

public class GitPermissionUtil {
	public static Object getParameter(String key) {
		return Boolean.getBoolean(key);
	}
}
