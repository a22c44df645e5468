// Stand-in for the host platform (not the platform itself): the client state of a tree: the focused node (its id,
// parent id and text), or none; and what the user has checked: the node ids, and the nodes as maps (id, parentid,
// text, isParent).
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

public class TreeState {
	private final Map<String, Object> focusNode;
	private final List<String> checkedNodeIds;
	private final List<Map<String, Object>> selectedNodes;

	public TreeState(Map<String, Object> focusNode, List<String> checkedNodeIds, List<Map<String, Object>> selectedNodes) {
		this.focusNode = focusNode;
		this.checkedNodeIds = checkedNodeIds;
		this.selectedNodes = selectedNodes;
	}

	public Map<String, Object> getFocusNode() {
		return focusNode;
	}

	public String getFocusNodeId() {
		return focusNode == null ? null : (String) focusNode.get("id");
	}

	public List<String> getCheckedNodeIds() {
		return checkedNodeIds;
	}

	public List<Map<String, Object>> getSelectedNodes() {
		return selectedNodes;
	}
}
