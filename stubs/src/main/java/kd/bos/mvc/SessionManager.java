// Stand-in for the host platform (not the platform itself): the current user's session, an in-memory map.
package kd.bos.mvc;

import kd.bos.host.Store;

public class SessionManager {
	public static SessionManager getCurrent() {
		return new SessionManager();
	}

	public String get(String key) {
		return (String) Store.state("session").get(key);
	}

	public void put(String key, String value) {
		Store.state("session").put(key, value);
	}
}
