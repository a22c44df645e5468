// Stand-in for the host platform (not the platform itself): the one in-memory H2 database that DB hands the code's
// SQL to. It runs in SQL Server mode, which knows the dialect's CHARINDEX; reset drops every table.
package kd.bos.host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public final class HostDatabase {
	private static Connection connection;

	private HostDatabase() {
	}

	public static synchronized Connection connection() {
		try {
			if (connection == null || connection.isClosed()) {
				connection = DriverManager.getConnection("jdbc:h2:mem:host;MODE=MSSQLServer;DB_CLOSE_DELAY=-1", "sa", "");
			}
			return connection;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void reset() {
		if (connection != null) {
			execute("DROP ALL OBJECTS");
		}
	}

	/** Runs one statement as given (the driver's "sql" input). */
	public static void execute(String sql) {
		try (Statement statement = connection().createStatement()) {
			statement.execute(sql);
		} catch (SQLException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** A statement with its parameters bound in order. */
	public static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
		PreparedStatement statement = connection().prepareStatement(sql);
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
		}
		return statement;
	}
}
