/*
 * Shows the SVN revision history of a plugin script in the "entryentity" grid and offers toolbar
 * actions on the chosen revisions. On open, a form of type "script" loads the script record,
 * builds its ".ks" path under the given SVN path, collects the log entries using the username and
 * password from the show parameters, and lists them newest first. Both compare actions open the
 * "bos_devp_svndiff" form as a modal, passing the revisions to compare. Updating to a revision
 * reads the file at that revision with credentials taken from the session, writes the script text
 * back to the record and returns a console line to the parent.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.devportal.common.hosting.SVNCommonUtil;
import kd.bos.devportal.common.hosting.SVNUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCacheUtils;
import kd.bos.metadata.deploy.DeployScript;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class SvnLog extends AbstractFormPlugin implements UploadListener {
	private static final Log logger = LogFactory.getLog(SvnLog.class);
	private static final String SVNPATH = "svnpath";
	private static final String SCRIPT = "script";
	private static final String IDE_PLUGINSCRIPT = "ide_pluginscript";
	private static final String TXT_SCRIPTNUMBER = "txt_scriptnumber";
	private static final String VERSION = "version";
	private static final String ENTRYENTITY = "entryentity";
	private static final String AUTHOR = "author";
	private static final String MESSAGE = "message";
	private static final String USERNAME = "username";
	private static final String P = "password";
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

	public void registerListener(EventObject e) {
		addItemClickListeners(new String[]{"toolbarap"});
	}

	/**
	 * Only type "script" fills the grid; any other type leaves it empty.
	 */
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = getView().getFormShowParameter();
		String id = (String)parameter.getCustomParam("id");
		String type = (String)parameter.getCustomParam("type");
		String svnPath = (String)parameter.getCustomParam("svnpath");
		if ("script".equalsIgnoreCase(type)) {
			showScriptSvnLog(id, svnPath);
		}
	}

	private void showScriptSvnLog(String scriptId, String svnPath) {
		DynamicObject scriptInfo = BusinessDataServiceHelper.loadSingle(scriptId, "ide_pluginscript",
				"txt_scriptnumber,txt_scriptcontext_tag");

		String scriptNumber = scriptInfo.getString("txt_scriptnumber");
		// With an SVN path "base" and script number "s1", the file path is "base/metadata/s1.ks".
		String scriptSvnPath = svnPath + "/metadata/" + scriptNumber + ".ks";
		List<JSONObject> svnLogs = getSvnLog(scriptSvnPath);

		// Revisions are sorted in descending order, so 12, 9, 15 become 15, 12, 9 and the first
		// row is the newest.
		Collections.sort(svnLogs, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				Integer valA = Integer.valueOf(a.getIntValue("version"));
				Integer valB = Integer.valueOf(b.getIntValue("version"));
				return valB.compareTo(valA);
			}
		});
		// An empty log, such as for a path that does not exist in SVN, creates no rows.
		if (svnLogs.size() > 0) {
			getModel().batchCreateNewEntryRow("entryentity", svnLogs.size());
			for (int i = 0; i < svnLogs.size(); i++) {
				JSONObject listSvnLog = svnLogs.get(i);
				getModel().setValue("version", listSvnLog.getString("version"), i);
				getModel().setValue("author", listSvnLog.getString("author"), i);
				getModel().setValue("date", listSvnLog.getString("date"), i);
				getModel().setValue("message", listSvnLog.getString("message"), i);
			}
		}
	}

	/**
	 * Returns one JSON object per log entry with version, author, formatted date and message, in
	 * the order the handler receives them.
	 */
	private List<JSONObject> getSvnLog(String scriptSvnPath) {

		final List<JSONObject> svnLogs = new ArrayList<JSONObject>();
		String userName = (String)getView().getFormShowParameter().getCustomParam("username");
		String passWord = (String)getView().getFormShowParameter().getCustomParam("password");

		JSONObject svnMsg = new JSONObject();
		svnMsg.put("password", passWord);
		svnMsg.put("username", userName);
		svnMsg.put("svnpath", scriptSvnPath);

		Map<String, Object> commitClient = SVNUtil.getRepositoryAndCommitClient(svnMsg);
		// The path is checked against the repository first, so a file that was never committed
		// yields an empty list without running the log query.
		boolean fileIsExist = SVNUtil.checkSvnPath(scriptSvnPath, (SVNRepository)commitClient.get("repository"));

		if (!fileIsExist) {
			return svnLogs;
		}
		// Dates are formatted in the default locale's date-time style, so the grid shows text
		// rather than Date values.
		final DateFormat dtf = DateFormat.getDateTimeInstance();

		SVNClientManager clientManager = SVNCommonUtil.authSvn(scriptSvnPath, userName, passWord);

		ISVNLogEntryHandler handler = new ISVNLogEntryHandler() {
			public void handleLogEntry(SVNLogEntry logEntry) {
				JSONObject svnLog = new JSONObject();
				svnLog.put("version", Long.valueOf(logEntry.getRevision()));
				svnLog.put("author", logEntry.getAuthor());
				svnLog.put("date", dtf.format(logEntry.getDate()));
				svnLog.put("message", logEntry.getMessage());
				svnLogs.add(svnLog);
			}
		};
		// The password from the parameters is decoded before the log call. On a decode failure the
		// error message is logged and the value is passed on unchanged.
		try {
			passWord = Encrypters.decode(passWord);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		SVNCommonUtil.doLog(clientManager, userName, passWord, scriptSvnPath, new String[0], handler);

		return svnLogs;
	}

	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		// Keys other than these four are ignored.
		switch (key) {
			case "comparetosvn":
				compareToSvn();
				break;
			case "comparetovertions":
				compareToVersions();
				break;
			case "updatetoversion":
				updateToVersion();
				break;
			case "exit":
				exit();
		}
	}

	private void exit() {
		getView().close();
	}

	/**
	 * Restores the script record's content from the single selected revision and saves it.
	 */
	private void updateToVersion() {
		EntryGrid entryentity = (EntryGrid)getView().getControl("entryentity");
		int[] selectedRows = entryentity.getEntryState().getSelectedRows();
		if (selectedRows.length == 0) {
			getView().showMessage(
					ResManager.loadKDString("请先选中一条记录。", "SvnLog_0", "bos-devportal-plugin", new Object[0]));
			return;
		}
		if (selectedRows.length > 1) {
			getView()
					.showMessage(
							ResManager.loadKDString("与svn比较，只能选中一条记录。", "SvnLog_1", "bos-devportal-plugin", new Object[0]));
			return;
		}
		// The grid's version text is later parsed by SVNRevision.parse, so it must be a revision
		// number such as "15".
		String version = getModel().getValue("version", selectedRows[0]).toString();
		String id = (String)getView().getFormShowParameter().getCustomParam("id");
		String type = (String)getView().getFormShowParameter().getCustomParam("type");
		DynamicObject scriptInfo = new DynamicObject();
		String fileNumber = null;
		String fileSvnPath = null;
		String svnPath = null;

		if ("script".equals(type)) {
			scriptInfo = BusinessDataServiceHelper.loadSingle(id, "ide_pluginscript",
					"txt_scriptnumber,txt_scriptcontext_tag,bizappid,modifier,modifydate");
			String bizAppId = scriptInfo.getString("bizappid");
			fileNumber = scriptInfo.getString("txt_scriptnumber");
			JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId);
			svnPath = svnMsg.getString("svnpath");
			fileSvnPath = svnMsg.get("svnpath").toString() + "/metadata/" + fileNumber + ".ks";
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		// Credentials come from the session attribute keyed by the app's SVN path and the session
		// id, not from the show parameters used for the log.
		String sessionId = (String)getView().getFormShowParameter().getCustomParam("sessionid");
		String sessionKey = AppUtils.getSessionKey(svnPath, sessionId);
		SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(sessionId);
		JSONObject userInfo = JSONObject.parseObject(sessionDao.getAttribute(sessionKey));
		String userName = userInfo.getString("username");
		String passWord = userInfo.getString("password");

		SVNClientManager clientManager = SVNCommonUtil.authSvn(fileSvnPath, userName, passWord);
		SVNCommonUtil.doGetFileContent(clientManager, SVNRevision.parse(version), fileSvnPath, output);
		byte[] byteArr = output.toByteArray();
		// The fetched bytes are read as UTF-8 text before being deserialized.
		String content = new String(byteArr, StandardCharsets.UTF_8);
		if ("script".equals(type)) {
			DcxmlSerializer serializer = new DcxmlSerializer(DeployScript.getDCBinder());
			serializer.setColloctionIgnorePKValue(true);
			// The file holds a serialized DeployScript; only its first script's "context" is
			// copied into the record's "txt_scriptcontext_tag" field.
			DeployScript deployNew = (DeployScript)serializer.deserializeFromString(content, null);
			List<DynamicObject> dynamicObjects = deployNew.getScripts();
			String scriptContent = dynamicObjects.get(0).getString("context");
			scriptInfo.set("txt_scriptcontext_tag", scriptContent);
			scriptInfo.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
			// Formatting the current time and parsing it back drops milliseconds, so 12:30:45.678
			// is stored as 12:30:45.0.
			scriptInfo.set(
					"modifydate",
					Timestamp.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
			SaveServiceHelper.save(new DynamicObject[]{scriptInfo});
			// After saving, cached metadata under the script number is removed.
			MetaCacheUtils.removeDistributeCache(new String[]{fileNumber});
		}

		getView().showMessage(
				ResManager.loadKDString("已成功更新到版本：", "SvnLog_2", "bos-devportal-plugin", new Object[0]) + version + "!");

		// The parent receives a timestamp and a line naming the script and revision, and then the
		// dialog closes.
		JSONObject consoleData = new JSONObject();

		consoleData.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		consoleData.put(
				"output",
				ResManager.loadKDString("脚本 ", "SvnLog_3", "bos-devportal-plugin", new Object[0]) + fileNumber
						+ ResManager.loadKDString(".ks 成功更新至版本 ", "SvnLog_4", "bos-devportal-plugin", new Object[0]) + version);

		getView().returnDataToParent(consoleData);
		getView().close();
	}

	private void compareToVersions() {
		EntryGrid entryentity = (EntryGrid)getView().getControl("entryentity");
		int[] selectedRows = entryentity.getEntryState().getSelectedRows();
		if (selectedRows.length == 0) {

			getView()
					.showMessage(
							ResManager.loadKDString("请先选中两条记录。", "SvnLog_5", "bos-devportal-plugin", new Object[0]));
			return;
		}
		// Exactly two rows are needed. The first index in the selected-rows array is sent as the
		// new version and the second as the old one, and that order is passed through to the diff
		// form as it stands.
		if (selectedRows.length != 2) {
			getView().showMessage(
					ResManager.loadKDString("两版本比较，只能选中两条记录。", "SvnLog_6", "bos-devportal-plugin", new Object[0]));
			return;
		}
		String newVersion = getModel().getValue("version", selectedRows[0]).toString();
		String oldVersion = getModel().getValue("version", selectedRows[1]).toString();
		compareTwoVersions(newVersion, oldVersion, true);
	}

	private void compareToSvn() {
		EntryGrid entryentity = (EntryGrid)getView().getControl("entryentity");
		int[] selectedRows = entryentity.getEntryState().getSelectedRows();
		if (selectedRows.length == 0) {
			getView().showMessage(
					ResManager.loadKDString("请先选中一条记录。", "SvnLog_0", "bos-devportal-plugin", new Object[0]));
			return;
		}
		if (selectedRows.length > 1) {
			getView()
					.showMessage(
							ResManager.loadKDString("与svn比较，只能选中一条记录。", "SvnLog_1", "bos-devportal-plugin", new Object[0]));
			return;
		}
		String oldVersion = getModel().getValue("version", selectedRows[0]).toString();
		// The single selected revision is compared against "head", with the compare flag set to
		// false, unlike the two-revision compare.
		compareTwoVersions("head", oldVersion, false);
	}

	/**
	 * Opens the diff form for the current script. It passes the type and id, the app's SVN path,
	 * both revisions, and isShowButtons under the "compare" parameter. The caption ends with the
	 * script's ".ks" file name.
	 */
	private void compareTwoVersions(String newVersion, String oldVersion, boolean isShowButtons) {
		String bizAppId = null;
		String fileName = null;
		String type = (String)getView().getFormShowParameter().getCustomParam("type");
		String id = (String)getView().getFormShowParameter().getCustomParam("id");

		if ("script".equalsIgnoreCase(type)) {
			DynamicObject scriptInfo = BusinessDataServiceHelper.loadSingle(id, "ide_pluginscript",
					"txt_scriptnumber,txt_scriptcontext_tag,bizappid");
			bizAppId = scriptInfo.getString("bizappid");
			fileName = scriptInfo.getString("txt_scriptnumber") + ".ks";
		}
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_svndiff");
		parameter.setCaption(ResManager.loadKDString("svn差异比较(", "SvnLog_7", "bos-devportal-plugin", new Object[0])
				+ fileName + ")");

		parameter.setCustomParam("type", type);
		parameter.setCustomParam("id", id);
		parameter.setCustomParam("svnpath", svnMsg.get("svnpath").toString());
		parameter.setCustomParam("oldversion", oldVersion);
		parameter.setCustomParam("newversion", newVersion);
		parameter.setCustomParam("compare", Boolean.valueOf(isShowButtons));

		// The diff form opens as a modal of 1200 by 760.
		OpenStyle style = new OpenStyle();
		StyleCss cssStyle = new StyleCss();
		cssStyle.setHeight("760");
		cssStyle.setWidth("1200");
		style.setInlineStyleCss(cssStyle);
		style.setShowType(ShowType.Modal);
		parameter.setOpenStyle(style);
		getView().showForm(parameter);
	}
}
