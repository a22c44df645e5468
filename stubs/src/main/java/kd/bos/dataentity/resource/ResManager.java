// Stand-in for the host platform (not the platform itself):  a localized text is its given text, formatted with its arguments where it has any.
package kd.bos.dataentity.resource;

public class ResManager {
	public static String loadKDString(String text, String key, String project, Object... args) {
		return args == null || args.length == 0 ? text : String.format(text, args);
	}
}
