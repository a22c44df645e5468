// Stand-in for the host platform (not the platform itself): a database route (one database serves them all).
package kd.bos.db;

public class DBRoute {
	public static final DBRoute meta = new DBRoute("meta");

	private final String key;

	public DBRoute(String key) {
		this.key = key;
	}

	public String getRouteKey() {
		return key;
	}
}
