// Stand-in for the host platform (not the platform itself): app services; they answer from the in-memory store and
// metadata store. A runtime app is an app row that is enabled (deploystatus "2") and visible.
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.host.Store;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;

public class BizAppServiceHelp {
	public static AppMetadata getAppMetaByID(String appId) {
		return Store.app(appId);
	}

	/** The runtime apps of the cloud, each as the JSON text {id, number, name}. */
	public static List<String> getRuntimeMainConsoleInfoByCloudId(String cloudId) {
		QFilter[] filters = {new QFilter("bizcloud", "=", cloudId), new QFilter("deploystatus", "=", "2"),
				new QFilter("visible", "in", new Object[]{"1", "true"})};
		List<String> apps = new ArrayList<>();
		for (DynamicObject row : Store.query("bos_devportal_bizapp", filters)) {
			ILocaleString name = row.getLocaleString("name");
			JSONObject app = new JSONObject(true);
			app.put("id", row.getString("id"));
			app.put("number", row.getString("number"));
			app.put("name", name == null ? null : name.getLocaleValue());
			apps.add(app.toJSONString());
		}
		return apps;
	}

	/** The app of the form with this number (its bos_formmeta row's bizappid); null when there is no such form. */
	public static String getAppIdByFormNum(String formNumber) {
		return Store.query("bos_formmeta", new QFilter[]{new QFilter("number", "=", formNumber)}).stream().findFirst()
				.map(row -> row.getString("bizappid")).orElse(null);
	}
}
