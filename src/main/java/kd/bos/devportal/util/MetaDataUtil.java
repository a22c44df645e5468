package kd.bos.devportal.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Creates and saves the design metadata of new forms. A model is the form's content map: "id" (the new form id),
 * "number", "name", "caption" (the name's text), "modelType", and what the caller gave (parentId, bizappid,
 * bizunitid, devType, entityId, ...). The create methods return null when the number is already taken.
 */
public class MetaDataUtil {
	private static final String FORMMETA = "bos_formmeta";
	private static final String PROJECT = "bos-devportal-plugin";

	/** A new blank form of param's modelType, number param.id and name param.name. */
	public Map<String, Object> createBlankModel(Map<String, Object> param) {
		return newModel(param, null);
	}

	/** A new print template (PrintModel) for the entity param.entityId. */
	public Map<String, Object> createPrintModel(Map<String, Object> param) {
		Map<String, Object> model = newModel(param, null);
		if (model != null) {
			model.put("modelType", "PrintModel");
		}
		return model;
	}

	/**
	 * A new layout that starts as a copy of the entity form param.entityId and inherits from it (page type Inherit);
	 * null when that form has no metadata.
	 */
	public Map<String, Object> createOriginalLayout(Map<String, Object> param) {
		String entityId = (String) param.get("entityId");
		// A blank entityId gives an empty list, so the method returns null without querying.
		List<DeployFile> files = StringUtils.isBlank(entityId) ? new ArrayList<>() : MetadataDao.getFormDeployFile(entityId);
		if (files.isEmpty()) {
			return null;
		}
		// Only the first deploy file is used as the base content.
		Map<String, Object> model = newModel(param, JSON.parseObject(files.get(0).getFileContent()));
		if (model != null) {
			model.put("parentId", entityId);
			model.put("pagetype", LayoutPageType.Inherit.toString());
		}
		return model;
	}

	private Map<String, Object> newModel(Map<String, Object> param, JSONObject base) {
		String number = (String) param.get("id");
		// A taken number gives null. A blank number passes here and is rejected by save.
		if (checkNumber(number)) {
			return null;
		}
		Map<String, Object> model = new HashMap<>();
		// The order of the puts matters: base first, then param, then the derived keys. So param
		// overrides the entity form's keys, and id, number and caption override both.
		if (base != null) {
			model.putAll(base);
		}
		model.putAll(param);
		// A fresh id, so that saving the copy never replaces the entity form whose content it
		// started from.
		model.put("id", DBServiceHelper.genStringId());
		model.put("number", number);
		Object name = param.get("name");
		// A missing name becomes the text "null".
		model.put("caption", name instanceof ILocaleString ? ((ILocaleString) name).getLocaleValue() : String.valueOf(name));
		model.put("isv", AppUtils.getDeveloperInfo());
		return model;
	}

	/**
	 * Saves and deploys the model into its app (the callers link it to its group). Returns {success, errors}; a blank number or one that
	 * another form has is an error and nothing is saved.
	 */
	public Map<String, Object> save(Map<String, Object> content) {
		String number = (String) content.get("number");
		ArrayList<ErrorInfo> errors = new ArrayList<>();
		if (StringUtils.isBlank(number)) {
			errors.add(new ErrorInfo(ResManager.loadKDString("表单编码不能为空。", "MetaDataUtil_0", PROJECT)));
		} else if (QueryServiceHelper.exists(FORMMETA, new QFilter[]{new QFilter("number", "=", number),
				new QFilter("id", "!=", content.get("id"))})) {
			errors.add(new ErrorInfo(ResManager.loadKDString("编码“%s”已被其他表单使用。", "MetaDataUtil_1", PROJECT, number)));
		}
		// Nothing is deployed while any error is recorded.
		if (errors.isEmpty()) {
			MetadataDao.deployMetadata(JSON.toJSONString(content), null, (String) content.get("bizappid"));
		}
		Map<String, Object> result = new HashMap<>();
		result.put("success", errors.isEmpty());
		result.put("errors", errors);
		return result;
	}

	/** Whether a form has this number. */
	public boolean checkNumber(String number) {
		// A blank number never counts as taken.
		return StringUtils.isNotBlank(number) && QueryServiceHelper.exists(FORMMETA, new QFilter[]{new QFilter("number", "=", number)});
	}

	/** Whether a form has this name. */
	public boolean checkName(String name) {
		return StringUtils.isNotBlank(name) && QueryServiceHelper.exists(FORMMETA, new QFilter[]{new QFilter("name", "=", name)});
	}

	public String getNumberById(String formId) {
		return MetadataDao.getNumberById(formId);
	}
}
