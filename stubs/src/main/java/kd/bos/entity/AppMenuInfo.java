// Stand-in for the host platform (not the platform itself): a menu of an app as the metadata cache lists it, with its parent link.
package kd.bos.entity;

public class AppMenuInfo {
	private final String id;
	private final String parentId;

	public AppMenuInfo(String id, String parentId) {
		this.id = id;
		this.parentId = parentId;
	}

	public String getId() {
		return id;
	}

	public String getParentId() {
		return parentId;
	}
}
