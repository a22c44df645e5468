// Stand-in for the host platform (not the platform itself): a 16-character id, from the host's id counter.
package kd.bos.dataentity.utils;

import kd.bos.host.Store;

public class Uuid16 {
	private final String value;

	private Uuid16(String value) {
		this.value = value;
	}

	public static Uuid16 create() {
		return new Uuid16(String.format("%16s", Long.toString(Store.nextId(), 36)).replace(' ', '0'));
	}

	@Override
	public String toString() {
		return value;
	}
}
