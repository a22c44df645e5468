// Stand-in for the host platform (not the platform itself): the one in-memory H2 database that DB hands the code's
// SQL to. It runs in SQL Server mode, which knows the dialect's CHARINDEX. It has the host's tables that the code's SQL
// reads from the start, with the columns it uses (reset drops every table and makes these anew): T_BAS_APPVERSION
// (empty), and the tables behind the entities bos_devportal_bizapp, bos_formmeta and bos_entitymeta, which hold the
// store's rows of those entities (see Store); a statement of the code's that updates or deletes their rows changes the
// store's rows with them (run).
package kd.bos.host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;

public final class HostDatabase {
	private static Connection connection;
	private static final String[] TABLES = {"T_BAS_APPVERSION (fappid varchar(50), fdbversion varchar(50))",
			"t_meta_bizapp (fid varchar(36), fnumber varchar(50), fmasterid varchar(36), fbizcloudid varchar(36))",
			"t_meta_formdesign (fid varchar(36), fnumber varchar(50), fbizappid varchar(36), fentityid varchar(36),"
					+ " finheritpath varchar(200), fmodeltype varchar(50), ftype varchar(2), fisinherit char(1))",
			"t_meta_entitydesign (fnumber varchar(50), fbizappid varchar(36), fmodeltype varchar(50), fistemplate char(1),"
					+ " ftype varchar(2), finheritpath varchar(200))",
			"t_meta_entitydesign_l (fnumber varchar(50), flocaleid varchar(10), fname varchar(100))"};
	/** By entity: the table behind it, its columns (the first is the key) and the row's fields that fill them. */
	private static final Map<String, String[]> BEHIND = Map.of(
			"bos_devportal_bizapp", new String[]{"t_meta_bizapp", "fid,fnumber,fmasterid,fbizcloudid", "id,number,masterid,bizcloud_id"},
			"bos_formmeta", new String[]{"t_meta_formdesign", "fid,fnumber,fbizappid,fentityid,finheritpath,fmodeltype,ftype,fisinherit",
					"id,number,bizappid,basedatafield,inheritpath,modeltype,type,isinherit"},
			"bos_entitymeta", new String[]{"t_meta_entitydesign", "fnumber,fbizappid,fmodeltype,fistemplate,ftype,finheritpath",
					"number,bizappid,modeltype,istemplate,type,inheritpath"});

	private HostDatabase() {
	}

	public static synchronized Connection connection() {
		try {
			if (connection == null || connection.isClosed()) {
				connection = DriverManager.getConnection("jdbc:h2:mem:host;MODE=MSSQLServer;DB_CLOSE_DELAY=-1", "sa", "");
				createTables();
			}
			return connection;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void reset() {
		if (connection != null) {
			execute("DROP ALL OBJECTS");
			createTables();
		}
	}

	private static void createTables() {
		for (String table : TABLES) {
			execute("create table " + table);
		}
	}

	/**
	 * Writes the entity's row into the table behind the entity, unless the table has a row with its key (one that the
	 * script's sql put there). A flag is written as '1' or '0'; the multilingual name of an entity design goes into
	 * t_meta_entitydesign_l, one row a language.
	 */
	static void insert(String entity, DynamicObject row) {
		String[] behind = BEHIND.get(entity);
		if (behind == null) {
			return;
		}
		Object[] values = Arrays.stream(behind[2].split(",")).map(row::get)
				.map(value -> value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value).toArray();
		values[0] = Objects.toString(values[0], null);
		String key = behind[1].split(",")[0];
		try (PreparedStatement statement = prepare("select 1 from " + behind[0] + " where " + key + " = ?", new Object[]{values[0]});
				ResultSet rs = statement.executeQuery()) {
			if (rs.next()) {
				return;
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		update("insert into " + behind[0] + " (" + behind[1] + ") values (?" + ",?".repeat(values.length - 1) + ")", values);
		if ("bos_entitymeta".equals(entity)) {
			row.getLocaleString("name").forEach((lang, name) ->
					update("insert into t_meta_entitydesign_l values (?, ?, ?)", values[0], lang, name));
		}
	}

	/** Deletes the rows that have the row's key from the table behind the entity. */
	static void delete(String entity, DynamicObject row) {
		String[] behind = BEHIND.get(entity);
		if (behind == null) {
			return;
		}
		Object key = Objects.toString(row.get(behind[2].split(",")[0]), null);
		update("delete from " + behind[0] + " where " + behind[1].split(",")[0] + " = ?", key);
		if ("bos_entitymeta".equals(entity)) {
			update("delete from t_meta_entitydesign_l where fnumber = ?", key);
		}
	}

	/**
	 * Runs a statement of the code's. Where it updates or deletes rows of a table behind an entity, the store's rows of
	 * that entity with those keys change with them (the changed columns set their fields) or are deleted: the table is
	 * the entity's own storage.
	 */
	public static void run(PreparedStatement statement, String sql) throws SQLException {
		Map<String, Map<String, Map<String, Object>>> before = new LinkedHashMap<>();
		BEHIND.forEach((entity, behind) -> {
			if (sql.matches("(?is)\\s*(update|delete(\\s+from)?)\\s+" + behind[0] + "\\b.*")) {
				before.put(entity, table(behind));
			}
		});
		statement.execute();
		before.forEach((entity, rows) -> {
			String[] behind = BEHIND.get(entity);
			String[] columns = behind[1].split(",");
			String[] fields = behind[2].split(",");
			Map<String, Map<String, Object>> after = table(behind);
			rows.forEach((key, old) -> {
				Predicate<DynamicObject> keyed = row -> key.equals(Objects.toString(row.get(fields[0]), null));
				Map<String, Object> now = after.get(key);
				if (now == null) {
					Store.delete(entity, keyed);
				} else if (!now.equals(old)) {
					Store.rows(entity).stream().filter(keyed).findFirst().map(DynamicObject::copy).ifPresent(row -> {
						for (int i = 1; i < columns.length; i++) {
							if (!Objects.equals(old.get(columns[i]), now.get(columns[i]))) {
								set(row, fields[i], now.get(columns[i]));
							}
						}
						Store.save(row);
					});
				}
			});
		});
	}

	/** The table's rows by key, each a map of its columns. */
	private static Map<String, Map<String, Object>> table(String[] behind) {
		Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
		try (PreparedStatement statement = prepare("select " + behind[1] + " from " + behind[0], null);
				ResultSet rs = statement.executeQuery()) {
			while (rs.next()) {
				Map<String, Object> row = new HashMap<>();
				for (String column : behind[1].split(",")) {
					row.put(column, rs.getObject(column));
				}
				rows.put(rs.getString(1), row);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return rows;
	}

	/** Sets a field from its column: a flag from '1' or '0', "x_id" as the reference x where the row has one. */
	private static void set(DynamicObject row, String field, Object value) {
		String reference = field.endsWith("_id") ? field.substring(0, field.length() - 3) : field;
		if (!reference.equals(field) && row.containsProperty(reference)) {
			if (row.get(reference) instanceof DynamicObject) {
				DynamicObject referenced = new DynamicObject(row.getDynamicObject(reference).getDataEntityType());
				referenced.set("id", value);
				row.set(reference, referenced);
			} else {
				row.set(reference, value);
			}
		}
		if (reference.equals(field) || row.containsProperty(field) || !row.containsProperty(reference)) {
			row.set(field, row.get(field) instanceof Boolean ? "1".equals(value) : value);
		}
	}

	private static void update(String sql, Object... params) {
		try (PreparedStatement statement = prepare(sql, params)) {
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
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
