package kd.bos.devportal.business.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** A bos_devp_recyclebin row for a deleted resource, as DevportalUtil.createRecycleBinAppData builds one for an app. */
final class RecycleBin {
	private RecycleBin() {
	}

	/** deldata holds every deploy file of the resource as {file name: content}. */
	static DynamicObject row(String type, String delId, String delNumber, String operation, List<DeployFile> files) {
		JSONObject data = new JSONObject();
		// A resource with no deploy files gets an empty deldata object; duplicate file names keep
		// the last file's content.
		for (DeployFile file : files) {
			data.put(file.getFileName(), file.getFileContent());
		}
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_devp_recyclebin");
		row.set("id", Uuid16.create().toString());
		row.set("delid", delId);
		row.set("delnumber", delNumber);
		row.set("operation", operation);
		row.set("type", type);
		// This is the user of the current request.
		row.set("operator", Long.valueOf(RequestContext.get().getUserId()));
		// to the second, as the app's row
		row.set("createdate", Timestamp.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
		row.set("deldata", data);
		return row;
	}
}
