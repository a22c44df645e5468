// Stand-in for the host platform (not the platform itself): the kind of environment, from the system property
// devportal.productenv ("true" in a production environment).
package kd.bos.metadata.devportal;

public class EnvTypeHelper {
	public static boolean isProductEnv() {
		return Boolean.getBoolean("devportal.productenv");
	}
}
