// Stand-in for the host platform (not the platform itself): bill types are the store's bos_billtype rows (id, number,
// name, bizappid). Asking for the bill types of an app that is not there is an error; a bill type exports as the file
// "<number>" holding the insert SQL of its row.
package kd.bos.servicehelper.billtype;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.InsertSql;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.billtype.entity.BillTypeFile;

public class BillTypeServiceHelper {
	private static final String ENTITY = "bos_billtype";

	/** The bill types of the apps, each as {id, number, name}. */
	public static List<Map<String, Object>> getBillTypesByAppId(List<String> appIds) {
		for (String appId : appIds) {
			if (Store.app(appId) == null) {
				throw new KDBizException("app " + appId + " does not exist");
			}
		}
		List<Map<String, Object>> billTypes = new ArrayList<>();
		for (DynamicObject row : Store.query(ENTITY, new QFilter[]{new QFilter("bizappid", "in", appIds)})) {
			Map<String, Object> billType = new LinkedHashMap<>();
			billType.put("id", row.getString("id"));
			billType.put("number", row.getString("number"));
			billType.put("name", row.getLocaleString("name") == null ? null : row.getLocaleString("name").getLocaleValue());
			billTypes.add(billType);
		}
		return billTypes;
	}

	public static List<BillTypeFile> exportBillTypeByIds(List<String> ids) {
		List<BillTypeFile> files = new ArrayList<>();
		for (DynamicObject row : Store.query(ENTITY, new QFilter[]{new QFilter("id", "in", ids)})) {
			files.add(new BillTypeFile(row.getString("number"), List.of(InsertSql.of(ENTITY, row))));
		}
		return files;
	}
}
