// Stand-in for the host platform (not the platform itself): reads the query of a URL.
package kd.bos.form.control;

public class UrlUtil {
	/** The value of the query parameter, or null. */
	public static String getParam(String url, String name) {
		int query = url == null ? -1 : url.indexOf('?');
		if (query < 0) {
			return null;
		}
		for (String pair : url.substring(query + 1).split("&")) {
			String[] parts = pair.split("=", 2);
			if (parts[0].equals(name)) {
				return parts.length > 1 ? parts[1] : "";
			}
		}
		return null;
	}
}
