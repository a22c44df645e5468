// Stand-in for the host platform (not the platform itself): ids from the host's id counter.
package kd.bos.servicehelper;

import kd.bos.host.Store;

public class DBServiceHelper {
	public static String genStringId() {
		return String.valueOf(Store.nextId());
	}
}
