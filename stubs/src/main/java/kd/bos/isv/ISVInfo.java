// Stand-in for the host platform (not the platform itself):  the developer (ISV) of the tenant.
package kd.bos.isv;

public class ISVInfo {
	private final String id;

	public ISVInfo(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
