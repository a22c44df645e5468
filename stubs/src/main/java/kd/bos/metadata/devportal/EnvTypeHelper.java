// Stand-in for the host platform (not the platform itself): the state of the environment. It is a production
// environment when the system property devportal.productenv is "true"; the platform is deploying (being upgraded)
// while the store holds a bos_env_deploy row whose status is "deploying".
package kd.bos.metadata.devportal;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class EnvTypeHelper {
	public static boolean isProductEnv() {
		return Boolean.getBoolean("devportal.productenv");
	}

	public static boolean isDeploying() {
		return !Store.query("bos_env_deploy", new QFilter[]{new QFilter("status", "=", "deploying")}).isEmpty();
	}
}
