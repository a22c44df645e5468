// Stand-in for the host platform (not the platform itself): a node of a tree control.
package kd.bos.entity.tree;

public class TreeNode {
	private final String parentid;
	private final String id;
	private final String text;
	private Object data;

	public TreeNode(String parentId, String id, String text) {
		this.parentid = parentId;
		this.id = id;
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public String getParentid() {
		return parentid;
	}

	public String getText() {
		return text;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
