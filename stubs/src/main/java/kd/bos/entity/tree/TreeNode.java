// Stand-in for the host platform (not the platform itself): a tree node; a node whose children list is null is a leaf.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
	private String parentid;
	private String id;
	private String text;
	private List<TreeNode> children;
	private Object data;

	public TreeNode() {
	}

	public TreeNode(String parentid, String id, String text) {
		this.parentid = parentid;
		this.id = id;
		this.text = text;
	}

	public String getParentid() {
		return parentid;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void addChild(int index, TreeNode child) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(index, child);
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	private boolean isOpened;
	private String longNumber;

	public void setIsOpened(boolean isOpened) {
		this.isOpened = isOpened;
	}

	public String getLongNumber() {
		return longNumber;
	}

	public void setLongNumber(String longNumber) {
		this.longNumber = longNumber;
	}

	public void addChild(TreeNode child) {
		addChild(children == null ? 0 : children.size(), child);
	}

	/** This node or a descendant with the id, searched down to the depth (this node is depth 1); null if none. */
	public TreeNode getTreeNode(String id, int depth) {
		if (id != null && id.equals(this.id)) {
			return this;
		}
		if (depth > 1 && children != null) {
			for (TreeNode child : children) {
				TreeNode found = child.getTreeNode(id, depth - 1);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// Setters for the JSON round trip (SerializationUtils).
	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}

	public boolean getIsOpened() {
		return isOpened;
	}

	public void addChildren(List<TreeNode> added) {
		added.forEach(this::addChild);
	}

	/** Removes the node of the id from the descendants of this node, at any depth. */
	public void deleteChildNode(String childId) {
		if (children != null) {
			children.removeIf(child -> child.getId().equals(childId));
			children.forEach(child -> child.deleteChildNode(childId));
		}
	}
}
