package kd.bos.devportal.plugin;

import java.util.EventObject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * One tab of a page's SVN history (form bos_devp_pagesvnlog_one, opened by PageSvnLog): lists the revisions of one
 * metadata file, given as the custom params "filename" and "svnlogs" [{version, author, date, message}].
 */
public class PageSvnLogOne extends AbstractFormPlugin {
	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = getView().getFormShowParameter();
		// The param must be a list. Anything that does not convert to a JSONArray fails the cast.
		JSONArray svnLogs = (JSONArray) JSON.toJSON(parameter.getCustomParam("svnlogs"));
		// A missing or empty list leaves the entry without rows.
		if (svnLogs == null || svnLogs.isEmpty()) {
			return;
		}
		// All rows are created in one batch first, so row i receives log i.
		getModel().batchCreateNewEntryRow("entryentity", svnLogs.size());
		for (int i = 0; i < svnLogs.size(); i++) {
			JSONObject svnLog = svnLogs.getJSONObject(i);
			getModel().setValue("version", svnLog.getString("version"), i);
			getModel().setValue("author", svnLog.getString("author"), i);
			getModel().setValue("date", svnLog.getString("date"), i);
			getModel().setValue("message", svnLog.getString("message"), i);
			// Every row gets the same file name, the one of this tab.
			getModel().setValue("filename", parameter.getCustomParam("filename"), i);
		}
	}
}
