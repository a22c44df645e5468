// Stand-in for the host platform (not the platform itself): a tree control; it keeps the nodes added to it and has the
// view record them (id, parent id and text), the focused node and the node shown.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {
	private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
	private final List<TreeNode> nodes = new ArrayList<>();

	public void addTreeNodeClickListener(TreeNodeClickListener listener) {
		treeNodeClickListeners.add(listener);
	}

	public List<TreeNodeClickListener> getTreeNodeClickListeners() {
		return treeNodeClickListeners;
	}

	public void addNodes(List<TreeNode> added) {
		nodes.addAll(added);
		setState("nodes", nodes.stream().map(TreeView::shown).collect(Collectors.toList()));
	}

	public void focusNode(TreeNode node) {
		treeState.setFocusNode(shown(node));
		setState("focusNode", node.getId());
	}

	public void showNode(String nodeId) {
		setState("showNode", nodeId);
	}

	private static Map<String, Object> shown(TreeNode node) {
		Map<String, Object> shown = new LinkedHashMap<>();
		shown.put("id", node.getId());
		shown.put("parentid", node.getParentid());
		shown.put("text", node.getText());
		return shown;
	}

	private final TreeState treeState = new TreeState();

	/** Adds the node with its descendants. */
	public void addNode(TreeNode node) {
		List<TreeNode> added = new ArrayList<>();
		collect(node, added);
		addNodes(added);
	}

	private static void collect(TreeNode node, List<TreeNode> into) {
		into.add(node);
		if (node.getChildren() != null) {
			node.getChildren().forEach(child -> collect(child, into));
		}
	}

	public TreeState getTreeState() {
		return treeState;
	}

	/** The user clicks a node of the tree: the client moves the focus to it. */
	public void clickNode(String nodeId) {
		nodes.stream().filter(node -> nodeId.equals(node.getId())).findFirst()
				.ifPresent(node -> treeState.setFocusNode(shown(node)));
	}
}
