// Stand-in for the host platform (not the platform itself): the database versions, read from the T_BAS_APPVERSION
// table (fappid, fdbversion) of the in-memory database; the platform's own version is recorded under fappid "bos".
// No table or no row gives null.
package kd.bos.entity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.host.HostDatabase;

public class DBVersion {
	public static String getVer() {
		return getAppVer("bos");
	}

	public static String getAppVer(String appNumber) {
		try (PreparedStatement statement = HostDatabase.prepare("select fdbversion from T_BAS_APPVERSION where fappid = ?",
				new Object[]{appNumber}); ResultSet rs = statement.executeQuery()) {
			return rs.next() ? rs.getString(1) : null;
		} catch (SQLException e) {
			return null;
		}
	}
}
