// Stand-in for the host platform (not the platform itself): the database access of the host. Every statement goes
// to the one in-memory H2 database (the route is not looked at); a parameter may be a SqlParameter or a value.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.HostDataSet;
import kd.bos.host.HostDatabase;
import kd.bos.host.Store;

public class DB {
	public static long genGlobalLongId() {
		return Store.nextId();
	}

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		try (PreparedStatement statement = HostDatabase.prepare(sql, values(params)); ResultSet rs = statement.executeQuery()) {
			return handler.handle(rs);
		} catch (Exception e) {
			throw e instanceof KDException ? (KDException) e : new KDException(e, BosErrorCode.sQL, e.getMessage());
		}
	}

	public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
		return query(route, sql.getSql(), sql.getParams(), handler);
	}

	public static void update(DBRoute route, String sql, Object[] params) {
		execute(route, sql, params);
	}

	public static void execute(DBRoute route, String sql, Object[] params) {
		try (PreparedStatement statement = HostDatabase.prepare(sql, values(params))) {
			HostDatabase.run(statement, sql);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQL, e.getMessage());
		}
	}

	private static Object[] values(Object[] params) {
		if (params == null) {
			return null;
		}
		Object[] values = new Object[params.length];
		for (int i = 0; i < params.length; i++) {
			values[i] = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
		}
		return values;
	}

	/** The rows the query gives, as a data set whose fields are the lower-cased column labels. */
	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		try (PreparedStatement statement = HostDatabase.prepare(sql, values(params)); ResultSet rs = statement.executeQuery()) {
			List<Map<String, Object>> rows = new ArrayList<>();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
				}
				rows.add(row);
			}
			return new HostDataSet(rows);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQL, e.getMessage());
		}
	}
}
