// Stand-in for the host platform (not the platform itself): deletes rows of the in-memory store by id.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
	public static int delete(IDataEntityType type, Object[] pks) {
		List<String> ids = Arrays.stream(pks).map(String::valueOf).collect(Collectors.toList());
		return Store.delete(type.getName(), row -> ids.contains(String.valueOf(row.getPkValue())));
	}

	public static int delete(String entityName, QFilter[] filters) {
		return Store.delete(entityName, row -> QFilter.testAll(filters, row));
	}
}
