// Stand-in for the host platform (not the platform itself): a statement parameter (name, java.sql.Types type, value).
package kd.bos.db;

public class SqlParameter {
	private final String name;
	private final int type;
	private final Object value;

	public SqlParameter(String name, int type, Object value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}
}
