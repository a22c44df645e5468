// Stand-in for the host platform (not the platform itself): an 8-character id, from the host's id counter.
package kd.bos.dataentity.utils;

import kd.bos.host.Store;

public class Uuid8 {
	public static String generateShortUuid() {
		return String.format("%8s", Long.toString(Store.nextId(), 36)).replace(' ', '0');
	}
}
