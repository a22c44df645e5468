// Stand-in for the host platform (not the platform itself): the organization business functions, from the store's
// bos_org_biz rows ({number, name}), one map {number: name} per row.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class OrgUnitServiceHelper {
	public static List<Map<String, String>> getOrgBizSelectorList() {
		List<Map<String, String>> list = new ArrayList<>();
		for (DynamicObject row : Store.query("bos_org_biz", null)) {
			Map<String, String> item = new LinkedHashMap<>();
			item.put(row.getString("number"), row.getString("name"));
			list.add(item);
		}
		return list;
	}
}
