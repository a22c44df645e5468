// Stand-in for the host platform (not the platform itself): a tree control; it keeps the nodes added to it and has the
// view record them (id, parent id and text, children after their parent), the focused node and the node shown; a
// click moves the focus. A node
// added with the id of a node it has replaces that node. The user checks nodes (the driver's checkNodes event); the tree
// state gives the checked ids and the checked nodes (id, parentid, text, isParent).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
		added.forEach(node -> remove(nodes, node.getId()));
		nodes.addAll(added);
		setState("nodes", nodes.stream().flatMap(TreeView::flat).map(TreeView::shown).collect(Collectors.toList()));
	}

	public void focusNode(TreeNode node) {
		focusNode = shown(node);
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

	private final List<String> checked = new ArrayList<>();
	private Map<String, Object> focusNode;

	/** The user clicks a node of the tree: the client moves the focus to it. */
	public void clickNode(String nodeId) {
		nodes.stream().flatMap(TreeView::flat).filter(node -> nodeId.equals(node.getId())).findFirst()
				.ifPresent(node -> focusNode = shown(node));
	}

	public void addNode(TreeNode node) {
		addNodes(List.of(node));
	}

	/** The client redraws the nodes; the tree shows what it showed. */
	public void updateNode(TreeNode node) {
		updateNodes(List.of(node));
	}

	public void updateNodes(List<TreeNode> updated) {
		for (TreeNode node : updated) {
			List<TreeNode> owner = owner(nodes, node.getId());
			if (owner != null) {
				owner.set(owner.indexOf(find(owner, node.getId())), node);
			}
		}
		getState().put("nodes", nodes.stream().flatMap(TreeView::flat).map(TreeView::shown).collect(Collectors.toList()));
	}

	public void deleteNodes(List<String> ids) {
		ids.forEach(id -> remove(nodes, id));
		checked.removeAll(ids);
		setState("nodes", nodes.stream().flatMap(TreeView::flat).map(TreeView::shown).collect(Collectors.toList()));
	}

	public void uncheckNode(String nodeId) {
		checked.remove(nodeId);
		setState("uncheckNode", nodeId);
	}

	public void expand(String nodeId) {
		setState("expand", nodeId);
	}

	/** The user checks these nodes (and no others). */
	public void checkNodes(List<String> ids) {
		checked.clear();
		checked.addAll(ids);
	}

	public TreeState getTreeState() {
		List<Map<String, Object>> selected = new ArrayList<>();
		for (String id : checked) {
			List<TreeNode> owner = owner(nodes, id);
			if (owner != null) {
				TreeNode node = find(owner, id);
				Map<String, Object> map = new HashMap<>();
				map.put("id", node.getId());
				map.put("parentid", node.getParentid());
				map.put("text", node.getText());
				map.put("isParent", node.getChildren() != null && !node.getChildren().isEmpty());
				selected.add(map);
			}
		}
		return new TreeState(focusNode, new ArrayList<>(checked), selected);
	}

	private static Stream<TreeNode> flat(TreeNode node) {
		return Stream.concat(Stream.of(node), node.getChildren() == null ? Stream.empty()
				: node.getChildren().stream().flatMap(TreeView::flat));
	}

	private static TreeNode find(List<TreeNode> list, String id) {
		return list.stream().filter(node -> id.equals(node.getId())).findFirst().orElse(null);
	}

	/** The list (top level or children of a node) that holds the node of the id. */
	private static List<TreeNode> owner(List<TreeNode> list, String id) {
		if (find(list, id) != null) {
			return list;
		}
		for (TreeNode node : list) {
			List<TreeNode> owner = node.getChildren() == null ? null : owner(node.getChildren(), id);
			if (owner != null) {
				return owner;
			}
		}
		return null;
	}

	private static void remove(List<TreeNode> list, String id) {
		List<TreeNode> owner = owner(list, id);
		if (owner != null) {
			owner.remove(find(owner, id));
		}
	}
}
