package kd.bos.devportal.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.dao.MetadataDao;

/** Operations on the pages (forms) of an app. */
public class BizPageOperationUtil {
	private BizPageOperationUtil() {
	}

	/** The recycle-bin row (type "page") of a form about to be deleted, holding its deploy files. */
	public static DynamicObject createRecycleBinFormData(String formId, String operation) {
		// Must be called before the form is deleted, since the number and deploy files are read
		// from the stored metadata now.
		return RecycleBin.row("page", formId, MetadataDao.getNumberById(formId),
				operation + ResManager.loadKDString(",将表单删除", "BizPageOperationUtil_0", "bos-devportal-business"),
				MetadataDao.getFormDeployFile(formId));
	}
}
