// Stand-in for the host platform (not the platform itself): code rules are the store's bos_coderule rows (id, number,
// name, bizappid). Asking for the rules of an app that is not there is an error; a rule exports as the file
// "<number>" holding the insert SQL of its row.
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.CoderuleFile;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.InsertSql;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {
	private static final String ENTITY = "bos_coderule";

	public static List<CodeRuleInfo> getAllCodeRuleByAppId(List<String> appIds) {
		for (String appId : appIds) {
			if (Store.app(appId) == null) {
				throw new KDBizException("app " + appId + " does not exist");
			}
		}
		List<CodeRuleInfo> rules = new ArrayList<>();
		for (DynamicObject row : Store.query(ENTITY, new QFilter[]{new QFilter("bizappid", "in", appIds)})) {
			rules.add(new CodeRuleInfo(row.getString("id"), row.getString("name")));
		}
		return rules;
	}

	public static List<CoderuleFile> exportCodeRuleByCoderuleID(List<String> ids) {
		List<CoderuleFile> files = new ArrayList<>();
		for (DynamicObject row : Store.query(ENTITY, new QFilter[]{new QFilter("id", "in", ids)})) {
			files.add(new CoderuleFile(row.getString("number"), List.of(InsertSql.of(ENTITY, row))));
		}
		return files;
	}
}
