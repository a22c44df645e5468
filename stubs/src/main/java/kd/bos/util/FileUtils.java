// Stand-in for the host platform (not the platform itself): file helpers; cleanString drops control characters from a path.
package kd.bos.util;

public class FileUtils {
	public static String cleanString(String path) {
		return path == null ? null : path.replaceAll("\\p{Cntrl}", "");
	}
}
