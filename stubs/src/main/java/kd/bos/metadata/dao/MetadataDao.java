// Stand-in for the host platform (not the platform itself): the metadata store. Forms are kept in the store's form
// metadata (their JSON form) and indexed by bos_formmeta rows; apps are the store's app metadata, clouds their
// bos_devportal_bizcloud rows, scripts their ide_pluginscript rows. Deploy files are made by DeployFiles; a script's
// is the serialized DeployScript that DcxmlSerializer reads.
package kd.bos.metadata.dao;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.DeployFiles;
import kd.bos.host.Store;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;

public class MetadataDao {
	private static final String FORMMETA = "bos_formmeta";

	public static String getNumberById(String formId) {
		DynamicObject row = Store.findById(FORMMETA, formId);
		return row == null ? null : row.getString("number");
	}

	public static String getAppIdByFormId(String formId) {
		DynamicObject row = Store.findById(FORMMETA, formId);
		return row == null ? null : row.getString("bizappid");
	}

	public static List<DeployFile> getFormDeployFile(String formId) {
		JSONObject form = Store.form(formId);
		return form == null ? new ArrayList<>()
				: DeployFiles.of(form.getString("number"), ".dym", ".dymx", form, form.get("name"), form.getString("modelType"));
	}

	/** The form's files when the form is linked to the app (and to the group, when one is given). */
	public static List<DeployFile> getFormDeployFile(String formId, String bizAppId, String bizUnitId) {
		QFilter link = new QFilter("form", "=", formId).and("bizapp", "=", bizAppId);
		if (StringUtils.isNotBlank(bizUnitId)) {
			link.and("bizunit", "=", bizUnitId);
		}
		return Store.query("bos_devportal_unitrelform", new QFilter[]{link}).isEmpty() ? new ArrayList<>() : getFormDeployFile(formId);
	}

	public static List<DeployFile> getScriptDeployFile(String[] scriptIds) {
		List<DeployFile> files = new ArrayList<>();
		for (String id : scriptIds) {
			DynamicObject script = Store.findById("ide_pluginscript", id);
			if (script != null) {
				String number = script.getString("txt_scriptnumber");
				files.add(new DeployFile(number + ".ks", "<DeployScript><Script><number>" + xml(number) + "</number><context>"
						+ xml(script.getString("txt_scriptcontext_tag")) + "</context></Script></DeployScript>", null));
			}
		}
		return files;
	}

	private static String xml(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static List<DeployFile> getCloudDeployFile(String cloudId) {
		DynamicObject cloud = Store.findById("bos_devportal_bizcloud", cloudId);
		return cloud == null ? new ArrayList<>() : DeployFiles.of(cloud.getString("number"), ".cldx", ".cldx", cloud.getValues(), cloud.get("name"), null);
	}

	public static List<DeployFile> getAppDeployFile(String appId) {
		AppMetadata app = Store.app(appId);
		return app == null ? new ArrayList<>() : DeployFiles.of(app.getNumber(), ".appx", ".appx", app, app.getName(), null);
	}

	/** Deletes the form and its bos_formmeta row; refused ({success: false}) while another form has it as parent. */
	public static Map<String, Object> delFormMetadata(String formId) {
		Map<String, Object> result = new HashMap<>();
		if (!Store.query(FORMMETA, new QFilter[]{new QFilter("parentid", "=", formId)}).isEmpty()) {
			result.put("success", false);
			return result;
		}
		Store.removeForm(formId);
		Store.delete(FORMMETA, row -> formId.equals(String.valueOf(row.getPkValue())));
		result.put("success", true);
		return result;
	}

	public static void clearSubRuntimeMeta(List<String> formIds) {
		formIds.forEach(MetadataDao::known);
	}

	/** The stand-in keeps no runtime metadata apart from the design; rebuilding needs the form to exist. */
	public static void rebuildRuntimeMetaById(String formId) {
		known(formId);
		Store.changes().add("[runtime rebuilt] " + formId);
	}

	private static void known(String formId) {
		if (Store.form(formId) == null && Store.findById(FORMMETA, formId) == null) {
			throw new KDException(new ErrorCode("bos.metadata", "%s"), "form " + formId + " does not exist");
		}
	}

	/**
	 * Deploys a form from its JSON form into the group and app: keeps the metadata, writes its bos_formmeta row and,
	 * given a group, links it there in place of its old link. A language file (.dymx) sets that language's name of its form.
	 */
	public static void deployMetadata(String content, String bizUnitId, String bizAppId) {
		JSONObject form = JSONObject.parseObject(content);
		if (form.containsKey("lang")) {
			deployName(form.getString("id"), form.getString("lang"), form.getString("name"));
			return;
		}
		form.put("bizappid", bizAppId);
		form.put("bizunitid", bizUnitId);
		String id = form.getString("id");
		DynamicObject row = Store.findById(FORMMETA, id);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		if (row == null) {
			row = new DynamicObject(FORMMETA);
			row.set("id", id);
			row.set("createdate", now);
		}
		row.set("number", form.getString("number"));
		Object name = form.get("name");
		row.set("name", name instanceof Map ? LocaleString.fromMap(form.getJSONObject("name").toJavaObject(Map.class)) : name);
		row.set("modeltype", form.getString("modelType"));
		row.set("bizappid", bizAppId);
		row.set("isv", form.getString("isv"));
		row.set("parentid", form.getString("parentId"));
		row.set("masterid", form.getString("masterId"));
		row.set("basedatafield", StringUtils.isBlank(form.getString("entityId")) ? id : form.getString("entityId"));
		row.set("type", StringUtils.isBlank(form.getString("devType")) ? "0" : form.getString("devType"));
		row.set("modifydate", now);
		row.set("modifierid", RequestContext.get().getUserId());
		row.set("enabled", true);
		Store.putForm(form);
		Store.save(row);
		if (StringUtils.isNotBlank(bizUnitId)) {
			Store.delete("bos_devportal_unitrelform", link -> id.equals(link.getString("form")));
			DynamicObject link = new DynamicObject("bos_devportal_unitrelform");
			link.set("bizapp", bizAppId);
			link.set("bizunit", bizUnitId);
			link.set("form", id);
			Store.save(link);
		}
	}

	private static void deployName(String formId, String lang, String text) {
		known(formId);
		JSONObject form = Store.form(formId);
		if (form != null) {
			form = form.clone();
			form.put("name", new JSONObject().fluentPutAll(withName(form.get("name"), lang, text)));
			Store.putForm(form);
		}
		DynamicObject row = Store.findById(FORMMETA, formId);
		if (row != null) {
			row.set("name", LocaleString.fromMap(withName(row.get("name"), lang, text)));
			Store.save(row);
		}
	}

	/** The name (one text, taken as the default language's, or a text per language) with the language's text set. */
	@SuppressWarnings("unchecked")
	private static Map<String, String> withName(Object name, String lang, String text) {
		Map<String, String> names = new HashMap<>();
		if (name instanceof DynamicObject) {
			name = ((DynamicObject) name).getValues();
		}
		if (name instanceof Map) {
			((Map<String, Object>) name).forEach((key, value) -> names.put(key, value == null ? null : value.toString()));
		} else if (name != null) {
			names.put(LocaleString.DEFAULT_LANG, name.toString());
		}
		names.put(lang, text);
		return names;
	}

	/** The stand-in keeps no metadata cache; cleaning one is recorded. */
	public static void cleanAppCache(String appId, String masterId) {
		Store.changes().add("[cache cleaned] app " + appId + (masterId == null || masterId.isEmpty() ? "" : " master " + masterId));
	}

	public static void cleanAllAppMetadataCache() {
		Store.changes().add("[cache cleaned] all apps");
	}

	/** The metadata of the form (a print template's for a PrintModel), or null when there is no such form. */
	public static AbstractMetadata readMeta(String id, MetaCategory category) {
		JSONObject form = Store.form(id);
		if (form == null) {
			return null;
		}
		Object name = form.get("name");
		LocaleString text = name instanceof Map ? LocaleString.fromMap(form.getJSONObject("name").toJavaObject(Map.class))
				: new LocaleString(name == null ? null : name.toString());
		if ("PrintModel".equals(form.getString("modelType"))) {
			return new PrintMetadata(text);
		}
		FormMetadata meta = new FormMetadata(text);
		if (form.getJSONObject("rootAp") != null) {
			meta.setRootAp(form.getObject("rootAp", FormAp.class));
		}
		return meta;
	}
}
