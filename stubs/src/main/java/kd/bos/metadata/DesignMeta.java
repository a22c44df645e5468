// Stand-in for the host platform (not the platform itself): the design metadata of a form in a deploy file.
package kd.bos.metadata;

public class DesignMeta {
	private final String isv;
	private final String number;
	private final String devType;

	public DesignMeta(String isv, String number, String devType) {
		this.isv = isv;
		this.number = number;
		this.devType = devType;
	}

	public String getIsv() {
		return isv;
	}

	public String getNumber() {
		return number;
	}

	public String getDevType() {
		return devType;
	}
}
