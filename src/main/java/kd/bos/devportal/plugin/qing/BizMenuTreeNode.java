package kd.bos.devportal.plugin.qing;

import java.io.Serializable;
import java.util.Map;

/**
 * A node of the menu tree picker: the root, a cloud, an app or a first- or second-level menu, with the data the
 * picker returns for it. A plain bean, so that a list of nodes survives the page cache as JSON.
 */
public class BizMenuTreeNode implements Serializable {
	/**
	 * The bean is a plain Serializable, so field names are its JSON keys.
	 */
	private static final long serialVersionUID = 1L;

	private String treeId;
	private String parentTreeId;
	private String id;
	private String number;
	private String name;
	private String level;
	private String pageNumber;
	/**
	 * The map is kept as given by the constructor and the setter, and the getter returns that same
	 * map.
	 */
	private Map<String, Object> returnData;

	/**
	 * The no-argument constructor and the setters let JSON rebuild a node from the page cache.
	 */
	public BizMenuTreeNode() {
	}

	/**
	 * All fields are set as given; null is allowed for any of them.
	 */
	public BizMenuTreeNode(String treeId, String parentTreeId, String id, String number, String name, String level,
			String pageNumber, Map<String, Object> returnData) {
		this.treeId = treeId;
		this.parentTreeId = parentTreeId;
		this.id = id;
		this.number = number;
		this.name = name;
		this.level = level;
		this.pageNumber = pageNumber;
		this.returnData = returnData;
	}

	public String getTreeId() {
		return treeId;
	}

	public void setTreeId(String treeId) {
		this.treeId = treeId;
	}

	public String getParentTreeId() {
		return parentTreeId;
	}

	public void setParentTreeId(String parentTreeId) {
		this.parentTreeId = parentTreeId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(String pageNumber) {
		this.pageNumber = pageNumber;
	}

	public Map<String, Object> getReturnData() {
		return returnData;
	}

	public void setReturnData(Map<String, Object> returnData) {
		this.returnData = returnData;
	}
}
