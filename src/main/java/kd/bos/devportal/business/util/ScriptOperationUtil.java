package kd.bos.devportal.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Operations on the scripts of an app. */
public class ScriptOperationUtil {
	private ScriptOperationUtil() {
	}

	/** The recycle-bin row (type "script") of a script about to be deleted, holding its deploy file. */
	public static DynamicObject createRecycleBinScriptData(String scriptId, String operation) {
		DynamicObject script = BusinessDataServiceHelper.loadSingleFromCache(scriptId, "ide_pluginscript", "txt_scriptnumber");
		// A script missing from the cache still gets a row, with a null delnumber; its deploy file
		// is looked up by id regardless.
		return RecycleBin.row("script", scriptId, script == null ? null : script.getString("txt_scriptnumber"),
				operation + ResManager.loadKDString(",将脚本删除", "ScriptOperationUtil_0", "bos-devportal-business"),
				MetadataDao.getScriptDeployFile(new String[]{scriptId}));
	}
}
