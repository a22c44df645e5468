// Stand-in for the host platform (not the platform itself): copies a mobile form of the metadata store into a group
// of an app, as a new form with the given number and name.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Store;
import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.MetadataDao;

public class MetadataServiceHelper {
	public static Map<String, Object> copyMobleFormMetadata(String templateFormId, String bizAppId, String bizUnitId,
			String number, LocaleString name) {
		Map<String, Object> result = new HashMap<>();
		JSONObject template = Store.form(templateFormId);
		if (template == null) {
			result.put("success", false);
			result.put("message", "template form " + templateFormId + " does not exist");
			return result;
		}
		JSONObject form = template.clone();
		String formId = DBServiceHelper.genStringId();
		form.put("id", formId);
		form.put("number", number);
		form.put("name", name);
		form.put("isv", ISVService.getISVInfo().getId());
		MetadataDao.deployMetadata(form.toJSONString(), bizUnitId, bizAppId);
		result.put("success", true);
		result.put("message", "form " + number + " copied from " + template.getString("number"));
		result.put("formid", formId);
		result.put("formname", name);
		return result;
	}
}
