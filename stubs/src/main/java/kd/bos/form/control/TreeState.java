// Stand-in for the host platform (not the platform itself): the client state of a tree: the focused node (its id,
// parent id and text), or none.
package kd.bos.form.control;

import java.util.Map;

public class TreeState {
	private Map<String, Object> focusNode;

	public Map<String, Object> getFocusNode() {
		return focusNode;
	}

	public String getFocusNodeId() {
		return focusNode == null ? null : (String) focusNode.get("id");
	}

	void setFocusNode(Map<String, Object> focusNode) {
		this.focusNode = focusNode;
	}
}
