// Stand-in for the host platform (not the platform itself): the runtime metadata of forms by number, from the store's
// form metadata (a form known by that number; null when there is none).
package kd.bos.form;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.FormRoot;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class FormMetadataCache {
	public static FormConfig getFormConfig(String number) {
		JSONObject form = form(number);
		if (form == null) {
			return null;
		}
		Object name = form.get("name");
		return new FormConfig(name instanceof Map ? LocaleString.fromMap(form.getJSONObject("name").toJavaObject(Map.class))
				: new LocaleString(name == null ? null : name.toString()));
	}

	public static FormRoot getRootControl(String number) {
		JSONObject form = form(number);
		return form == null ? null : new FormRoot(form.getString("number"));
	}

	private static JSONObject form(String number) {
		return Store.query("bos_formmeta", new QFilter[]{new QFilter("number", "=", number)}).stream().findFirst()
				.map(DynamicObject::getPkValue).map(id -> Store.form(String.valueOf(id))).orElse(null);
	}
}
