// Stand-in for the host platform (not the platform itself): listens to clicks on tree nodes.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
	default void treeNodeClick(TreeNodeEvent evt) {
	}
}
