// Stand-in for the host platform (not the platform itself): the developer portal's settings, from system properties:
// devportal.developenv (true in a development environment), devportal.codemanage ("git" or "svn"),
// devportal.gitremoteurl and devportal.gitmultiparallel.
package kd.bos.servicehelper.util;

public class DevportalCommonUtil {
	public static boolean isDevelopEnv() {
		return Boolean.getBoolean("devportal.developenv");
	}

	public static boolean isGitManageType() {
		return "git".equals(System.getProperty("devportal.codemanage"));
	}

	public static String getGitCommonRemoteUrl() {
		return System.getProperty("devportal.gitremoteurl");
	}

	public static boolean isGitMultiParallel() {
		return Boolean.getBoolean("devportal.gitmultiparallel");
	}
}
