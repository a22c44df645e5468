// Stand-in for the host platform (not the platform itself): a code rule.
package kd.bos.coderule.api;

public class CodeRuleInfo {
	private final String id;
	private final String name;

	public CodeRuleInfo(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
