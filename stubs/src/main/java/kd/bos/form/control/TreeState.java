// Stand-in for the host platform (not the platform itself): what the user has checked in a tree: the node ids, and the
// nodes as maps (id, parentid, text, isParent).
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

public class TreeState {
	private final List<String> checkedNodeIds;
	private final List<Map<String, Object>> selectedNodes;

	public TreeState(List<String> checkedNodeIds, List<Map<String, Object>> selectedNodes) {
		this.checkedNodeIds = checkedNodeIds;
		this.selectedNodes = selectedNodes;
	}

	public List<String> getCheckedNodeIds() {
		return checkedNodeIds;
	}

	public List<Map<String, Object>> getSelectedNodes() {
		return selectedNodes;
	}
}
