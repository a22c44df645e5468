/*
 * Shows the SVN history of one page's metadata files and acts on a chosen revision.
 * afterCreateNewData derives two file names from the form number, fetches each file's log through
 * getSvnLog, and opens one bos_devp_pagesvnlog_one tab per file inside tabap, passing the entries
 * as "svnlogs". Toolbar items then read the selected rows of the entry grid in whichever tab is
 * active. Comparing opens the modal bos_devp_svndiff form, while updating fetches the file at that
 * revision, deploys it as metadata, rebuilds the runtime metadata and returns console text to the
 * parent. Credentials arrive as show parameters and are decoded with Encrypters before SVN
 * authentication.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.hosting.SVNCommonUtil;
import kd.bos.devportal.common.hosting.SVNUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class PageSvnLog extends AbstractFormPlugin implements UploadListener {
	private static final Log logger = LogFactory.getLog(PageSvnLog.class);
	private static final String SVNPATH = "svnpath";
	private static final String TABAP = "tabap";
	private static final String FILENAME = "filename";
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String ENTRYENTITY = "entryentity";
	private static final String VERSION = "version";

	/**
	 * Only item clicks on toolbarap are routed to itemClick.
	 */
	public void registerListener(EventObject e) {
		this.addItemClickListeners(new String[]{"toolbarap"});
	}

	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String formId = (String) parameter.getCustomParam("id");
		String svnPath = (String) parameter.getCustomParam("svnpath");
		// For a form number "abc" the list becomes "abc.dym" and "abc.zh_CN.dymx", fetched in that
		// order.
		String formNumber = MetadataDao.getNumberById(formId);
		JSONArray list = new JSONArray();
		list.add(formNumber + ".dym");
		list.add(formNumber + ".zh_CN.dymx");

		int i = 0;

		// The loop runs once per file name and, after the last tab is opened, calls activeTab with
		// an empty key before leaving.
		while(true) {
			if (i >= list.size()) {
				Tab tab = (Tab)this.getView().getControl(TABAP);
				tab.activeTab("");
				break;
			}

			String fileName = list.get(i).toString();
			List<JSONObject> svnLogs = this.getSvnLog(svnPath, fileName);
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
			formShowParameter.getOpenStyle().setTargetKey(TABAP);
			formShowParameter.setCustomParam(FILENAME, fileName);
			// The caption keeps the text after the first dot, so "abc.zh_CN.dymx" yields
			// "zh_CN.dymx" plus the "file" suffix; a form number that itself contains a dot would
			// be cut at that earlier dot.
			formShowParameter.setCaption(fileName.substring(fileName.indexOf('.') + 1) + ResManager.loadKDString("文件", "PageSvnLog_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			formShowParameter.setFormId("bos_devp_pagesvnlog_one");
			formShowParameter.setCustomParam("svnlogs", svnLogs);
			this.getView().showForm(formShowParameter);
			++i;
		}
	}

	/**
	 * Looks up the file at svnPath/metadata/fileName and returns an empty list when the path does
	 * not exist in the repository; otherwise it returns one JSON object per log entry, in the
	 * order doLog delivers them.
	 */
	private List<JSONObject> getSvnLog(String svnPath, String fileName) {
		List<JSONObject> svnLogs = new ArrayList<>();
		String svnFilePath = svnPath + "/metadata/" + fileName;
		String userName = (String)this.getView().getFormShowParameter().getCustomParam(USERNAME);
		String passWord = (String)this.getView().getFormShowParameter().getCustomParam(PASSWORD);
		JSONObject svnMsg = new JSONObject();
		svnMsg.put(PASSWORD, passWord);
		svnMsg.put(USERNAME, userName);
		svnMsg.put(SVNPATH, svnFilePath);
		Map<String, Object> commitClient = SVNUtil.getRepositoryAndCommitClient(svnMsg);
		// The existence check uses the repository built from the password exactly as received;
		// decoding happens only afterwards, for authSvn.
		boolean fileIsExist = SVNUtil.checkSvnPath(svnFilePath, (SVNRepository)commitClient.get("repository"));
		if (!fileIsExist) {
			return svnLogs;
		} else {
			// One default-locale date-time formatter is captured by the handler and formats every
			// entry's date.
			DateFormat dtf = DateFormat.getDateTimeInstance();

			try {
				passWord = Encrypters.decode(passWord);
			} catch (Exception e) {
				logger.error(e);
			}

			SVNClientManager clientManager = SVNCommonUtil.authSvn(svnFilePath, userName, passWord);
			ISVNLogEntryHandler handler = new ISVNLogEntryHandler() {
				public void handleLogEntry(SVNLogEntry logEntry) {
					JSONObject svnLog = new JSONObject();
					svnLog.put("version", logEntry.getRevision());
					svnLog.put("author", logEntry.getAuthor());
					svnLog.put("date", dtf.format(logEntry.getDate()));
					svnLog.put("message", logEntry.getMessage());
					svnLogs.add(svnLog);
				}
			};
			// An empty path array is passed, so the log covers svnFilePath itself.
			SVNCommonUtil.doLog(clientManager, userName, passWord, svnFilePath, new String[0], handler);
			return svnLogs;
		}
	}

	/**
	 * Keys that match no case are ignored.
	 */
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		switch (key) {
		case "comparetosvn":
			this.compareToSvn();
			break;
		case "comparetovertions":
			this.compareToVersions();
			break;
		case "updatetoversion":
			this.updateToVersion();
			break;
		case "exit":
			this.exit();
		}
	}

	private void exit() {
		this.getView().close();
	}

	/**
	 * Needs exactly one selected row in the active tab's grid; the revision and file name both
	 * come from that row.
	 */
	private void updateToVersion() {
		Tab tab = (Tab)this.getView().getControl(TABAP);
		String currentTab = tab.getCurrentTab();
		IFormView currentView = this.getView().getView(currentTab);
		EntryGrid entryentity = (EntryGrid)currentView.getControl(ENTRYENTITY);
		int[] selectedRows = entryentity.getEntryState().getSelectedRows();
		if (selectedRows.length == 0) {
			this.getView().showMessage(ResManager.loadKDString("请先选中一条记录。", "PageSvnLog_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
		} else if (selectedRows.length > 1) {
			this.getView().showMessage(ResManager.loadKDString("请选中一条记录。", "PageSvnLog_2", BOS_DEVPORTAL_PLUGIN, new Object[0]));
		} else {
			String version = currentView.getModel().getValue(VERSION, selectedRows[0]).toString();
			String fileName = currentView.getModel().getValue(FILENAME, selectedRows[0]).toString();
			String formId = (String)this.getView().getFormShowParameter().getCustomParam("id");
			// The SVN base path is resolved again from the app's SVN settings rather than taken
			// from the "svnpath" show parameter used for the logs.
			String bizAppId = MetadataDao.getAppIdByFormId(formId);
			JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId);
			String svnPath = svnMsg.getString(SVNPATH);
			String fileSvnPath = svnPath + "/metadata/" + fileName;
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			String userName = (String)this.getView().getFormShowParameter().getCustomParam(USERNAME);
			String passWord = (String)this.getView().getFormShowParameter().getCustomParam(PASSWORD);

			try {
				passWord = Encrypters.decode(passWord);
			} catch (Exception e) {
				logger.error(e);
			}

			SVNClientManager clientManager = SVNCommonUtil.authSvn(fileSvnPath, userName, passWord);
			// The revision string from the grid is parsed into an SVNRevision, and the bytes read
			// at that revision are decoded as UTF-8 before being deployed.
			SVNCommonUtil.doGetFileContent(clientManager, SVNRevision.parse(version), fileSvnPath, output);
			byte[] byteArr = output.toByteArray();
			String content = new String(byteArr, StandardCharsets.UTF_8);
			JSONObject consoleData = new JSONObject();
			// consoleData carries a timestamp and a line naming the page and version; it is handed
			// to the parent just before the dialog closes.
			consoleData.put("date", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()));
			// The boolean result is not checked; deployment failures surface only as exceptions.
			this.updatePageContent(formId, content);
			this.getView().showMessage(ResManager.loadKDString("已成功更新到版本：", "PageSvnLog_3", BOS_DEVPORTAL_PLUGIN, new Object[0]) + version + "!");
			String consoleString = ResManager.loadKDString("页面 ", "PageSvnLog_4", BOS_DEVPORTAL_PLUGIN, new Object[0]) + BusinessDataServiceHelper.loadSingle("bos_formmeta", "name", new QFilter[]{new QFilter("id", "=", formId)}).get("name") + ResManager.loadKDString(" 已成功更新至版本 ", "PageSvnLog_5", BOS_DEVPORTAL_PLUGIN, new Object[0]) + version;
			consoleData.put("output", consoleString);
			this.getView().returnDataToParent(consoleData);
			this.getView().close();
		}
	}

	/**
	 * Finds the business unit and app the form belongs to in bos_devportal_unitrelform and deploys
	 * the content under them. For a form of type "2" with a non-blank masterid, the runtime
	 * rebuild targets the master form id instead of the given one.
	 */
	private boolean updatePageContent(String formId, String content) {
		QFilter qFormId = new QFilter("form", "=", formId);
		DynamicObject pageRelInfo = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizunit,bizapp", new QFilter[]{qFormId});
		String bizUnitId = pageRelInfo.getString("bizunit");
		String bizAppId = pageRelInfo.getString("bizapp");
		MetadataDao.deployMetadata(content, bizUnitId, bizAppId);
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(formId, "bos_formmeta", "id,type,masterid");
		if (obj != null && obj.getString("type").equals("2") && StringUtils.isNotBlank(obj.getString("masterid"))) {
			formId = obj.getString("masterid");
		}

		MetadataDao.rebuildRuntimeMetaById(formId);
		return true;
	}

	/**
	 * Needs exactly two selected rows: the first selected row is treated as the new revision and
	 * the second as the old one, so the result depends on the order getSelectedRows returns. The
	 * file name is read from the first row.
	 */
	private void compareToVersions() {
		Tab tab = (Tab)this.getView().getControl(TABAP);
		String currentTab = tab.getCurrentTab();
		IFormView currentView = this.getView().getView(currentTab);
		EntryGrid entryentity = (EntryGrid)currentView.getControl(ENTRYENTITY);
		int[] selectedRows = entryentity.getEntryState().getSelectedRows();
		if (selectedRows.length == 0) {
			this.getView().showMessage(ResManager.loadKDString("请先选中两条记录。", "PageSvnLog_6", BOS_DEVPORTAL_PLUGIN, new Object[0]));
		} else if (selectedRows.length != 2) {
			this.getView().showMessage(ResManager.loadKDString("两版本比较，只能选中两条记录。", "PageSvnLog_7", BOS_DEVPORTAL_PLUGIN, new Object[0]));
		} else {
			String newVersion = currentView.getModel().getValue(VERSION, selectedRows[0]).toString();
			String oldVersion = currentView.getModel().getValue(VERSION, selectedRows[1]).toString();
			String fileName = currentView.getModel().getValue(FILENAME, selectedRows[0]).toString();
			this.compareTwoVersions(newVersion, oldVersion, fileName, true);
		}
	}

	/**
	 * Compares one selected revision against "head" and passes false for the compare flag.
	 */
	private void compareToSvn() {
		Tab tab = (Tab)this.getView().getControl(TABAP);
		String currentTab = tab.getCurrentTab();
		IFormView currentView = this.getView().getView(currentTab);
		EntryGrid entryentity = (EntryGrid)currentView.getControl(ENTRYENTITY);
		int[] selectedRows = entryentity.getEntryState().getSelectedRows();
		if (selectedRows.length == 0) {
			this.getView().showMessage(ResManager.loadKDString("请先选中一条记录。", "PageSvnLog_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
		} else if (selectedRows.length > 1) {
			this.getView().showMessage(ResManager.loadKDString("请选中一条记录。", "PageSvnLog_2", BOS_DEVPORTAL_PLUGIN, new Object[0]));
		} else {
			String oldVersion = currentView.getModel().getValue(VERSION, selectedRows[0]).toString();
			String fileName = currentView.getModel().getValue(FILENAME, selectedRows[0]).toString();
			this.compareTwoVersions("head", oldVersion, fileName, false);
		}
	}

	/**
	 * Opens bos_devp_svndiff as a 1200x760 modal with type "apage", the form id, file name, the
	 * app's SVN path and both versions. The "compare" flag is true only when the call comes from
	 * compareToVersions.
	 */
	private void compareTwoVersions(String newVersion, String oldVersion, String fileName, boolean isShowButtons) {
		String formId = (String)this.getView().getFormShowParameter().getCustomParam("id");
		String bizAppId = MetadataDao.getAppIdByFormId(formId);
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_svndiff");
		parameter.setCaption(ResManager.loadKDString("svn差异比较(", "PageSvnLog_8", BOS_DEVPORTAL_PLUGIN, new Object[0]) + fileName + ")");
		parameter.setCustomParam("type", "apage");
		parameter.setCustomParam("id", formId);
		parameter.setCustomParam(FILENAME, fileName);
		parameter.setCustomParam(SVNPATH, svnMsg.get(SVNPATH).toString());
		parameter.setCustomParam("oldversion", oldVersion);
		parameter.setCustomParam("newversion", newVersion);
		parameter.setCustomParam("compare", isShowButtons);
		OpenStyle style = new OpenStyle();
		StyleCss cssStyle = new StyleCss();
		cssStyle.setHeight("760");
		cssStyle.setWidth("1200");
		style.setInlineStyleCss(cssStyle);
		style.setShowType(ShowType.Modal);
		parameter.setOpenStyle(style);
		this.getView().showForm(parameter);
	}
}
