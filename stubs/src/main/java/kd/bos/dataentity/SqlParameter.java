// Stand-in for the host platform (not the platform itself): a statement parameter (name, java.sql.Types type, value).
package kd.bos.dataentity;

public class SqlParameter extends kd.bos.db.SqlParameter {
	public SqlParameter(String name, int type, Object value) {
		super(name, type, value);
	}
}
