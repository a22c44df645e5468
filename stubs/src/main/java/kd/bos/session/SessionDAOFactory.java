// Stand-in for the host platform (not the platform itself): the sessions by id, in-memory maps of the store (the
// driver's "session" input fills them).
package kd.bos.session;

import kd.bos.host.Store;

public class SessionDAOFactory {
	public static SessionDAO getSessionDAO(String sessionId) {
		return new SessionDAO() {
			@Override
			public String getAttribute(String key) {
				return Store.session(sessionId).get(key);
			}

			@Override
			public void setAttribute(String key, String value) {
				Store.session(sessionId).put(key, value);
			}
		};
	}
}
