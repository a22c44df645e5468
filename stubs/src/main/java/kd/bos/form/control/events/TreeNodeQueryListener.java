// Stand-in for the host platform (not the platform itself): listens to a tree asking for a node's children.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
	void queryTreeNodeChildren(TreeNodeEvent evt);
}
