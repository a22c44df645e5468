package kd.bos.devportal.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.hosting.SVNCommonUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.session.SessionDAOFactory;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLock;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatusType;

/**
 * SVN management of apps and clouds: the SVN setting of an app, the login and check-in selection before a check-in,
 * the check-in itself (the chosen metadata is exported into the app's working copy and committed to
 * <svnpath>/metadata) and its outcome.
 */
public class SVNManageUtil {
	private static final String PROJECT = "bos-devportal-business";
	private static final String BIZAPPID = "bizappid";
	private static final String SVNPATH = "svnpath";
	private static final String APP_TYPE = "APP_TYPE";
	private static final String PAGE_TYPE = "PAGE_TYPE";
	private static final String METADATA = "metadata";

	private SVNManageUtil() {
	}

	/** Opens the app's SVN setting (its repository path); it calls back "svnmanagecallback". */
	public static void svnManage(String bizAppId, String bizAppNumber, String svnMsg, AbstractFormPlugin plugin) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_svnmanage");
		parameter.setCaption(ResManager.loadKDString("SVN管理", "SVNManageUtil_0", PROJECT));
		parameter.setCustomParam(BIZAPPID, bizAppId);
		parameter.setCustomParam("bizappnumber", bizAppNumber);
		parameter.setCustomParam("svnmsg", svnMsg);
		parameter.setCustomParam(SVNPATH, AppUtils.getSVNPathByAppId(bizAppId));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(plugin, "svnmanagecallback"));
		plugin.getView().showForm(parameter);
	}

	/** After the login: opens the choice of the app's metadata to check in; it calls back "svncheckincallback". */
	public static void svnLoginCallBackView(String bizAppId, String unused, String checkinType, IFormView view,
			AbstractFormPlugin plugin) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_svncheckin");
		parameter.setCaption(ResManager.loadKDString("签入选择", "SVNManageUtil_1", PROJECT));
		parameter.setCustomParam(BIZAPPID, bizAppId);
		parameter.setCustomParam("checkintype", checkinType);
		parameter.setCustomParam(SVNPATH, AppUtils.getSVNPathByAppId(bizAppId));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(plugin, "svncheckincallback"));
		view.showForm(parameter);
	}

	/**
	 * Check-in of an app (arg: bizappid, svnmsg = the session id). With the credentials kept in the session it goes
	 * on to the check-in selection, else to the SVN login ("svnlogincallback").
	 */
	public static void checkInApp(JSONObject arg, AbstractFormPlugin plugin) {
		String bizAppId = arg.getString(BIZAPPID);
		String svnPath = AppUtils.getSVNPathByAppId(bizAppId);
		if (StringUtils.isBlank(svnPath)) {
			plugin.getView().showTipNotification(ResManager.loadKDString("请先在svn管理中配置svn路径。", "SVNManageUtil_2", PROJECT));
			return;
		}
		String sessionId = AppUtils.sessionId(arg.getString("svnmsg"));
		// The page cache keeps the app, type and session so that the login callback can carry on
		// with the same check-in.
		plugin.getPageCache().put(BIZAPPID, bizAppId);
		plugin.getPageCache().put("checkintype", APP_TYPE);
		plugin.getPageCache().put("jsessionid", sessionId);
		JSONObject login = credentials(svnPath, sessionId);
		if (login != null) {
			// The kept credentials are what the later check-in authenticates with.
			plugin.getPageCache().put("username", login.getString("username"));
			plugin.getPageCache().put("password", login.getString("password"));
			svnLoginCallBackView(bizAppId, "", APP_TYPE, plugin.getView(), plugin);
		} else {
			showLogin(bizAppId, svnPath, "svnlogincallback", plugin);
		}
	}

	/**
	 * Check-in of a cloud into the SVN path of its base app (arg: bizcloudid, bizcloudnumber, svnsessionid). With
	 * the credentials kept in the session it opens the comparison of the cloud with the repository, else the SVN
	 * login ("svnlogincloudcallback").
	 */
	public static void checkinCloud(JSONObject arg, AbstractFormPlugin plugin, String baseAppId) {
		String svnPath = AppUtils.getSVNPathByAppId(baseAppId);
		if (StringUtils.isBlank(svnPath)) {
			plugin.getView().showTipNotification(ResManager.loadKDString("请先在svn管理中配置svn路径。", "SVNManageUtil_2", PROJECT));
			return;
		}
		String sessionId = AppUtils.sessionId(arg.getString("svnsessionid"));
		JSONObject login = credentials(svnPath, sessionId);
		if (login == null) {
			// These are only cached on the login path; the callback needs them to reopen the cloud
			// check-in.
			plugin.getPageCache().put(BIZAPPID, baseAppId);
			plugin.getPageCache().put("cloudid", arg.getString("bizcloudid"));
			plugin.getPageCache().put("cloudnumber", arg.getString("bizcloudnumber"));
			plugin.getPageCache().put("svnsessionid", sessionId);
			showLogin(baseAppId, svnPath, "svnlogincloudcallback", plugin);
			return;
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setCaption(ResManager.loadKDString("签入业务云", "SVNManageUtil_3", PROJECT) + "\"" + arg.getString("bizcloudnumber") + "\"");
		parameter.setFormId("bos_devp_svndiff");
		// A random page id makes each opening a separate page.
		parameter.setPageId(UUID.randomUUID().toString());
		parameter.setCustomParam(BIZAPPID, baseAppId);
		parameter.setCustomParam("id", arg.getString("bizcloudid"));
		parameter.setCustomParam("type", "cloud");
		parameter.setCustomParam(SVNPATH, svnPath);
		// Compares the local metadata ("locale") with the repository's head.
		parameter.setCustomParam("oldversion", "locale");
		parameter.setCustomParam("newversion", "head");
		parameter.setCustomParam("scene", "cloud");
		OpenStyle style = new OpenStyle();
		StyleCss css = new StyleCss();
		css.setHeight("760");
		css.setWidth("1200");
		style.setInlineStyleCss(css);
		style.setShowType(ShowType.Modal);
		parameter.setOpenStyle(style);
		plugin.getView().showForm(parameter);
	}

	/**
	 * Checks in pages or scripts (checkinType PAGE_TYPE or SCRIPT_TYPE, bizIds their ids) and, with checkinAppFlag,
	 * the app itself; pageUnits gives the function group of a page (may be null).
	 */
	public static JSONObject checkIn(String bizAppId, String checkinType, String svnPath, String localPath, String userName,
			String passWord, String annotation, boolean checkinAppFlag, List<String> bizIds, Map<String, String> pageUnits) {
		// Any type other than PAGE_TYPE sends bizIds to the scripts list.
		boolean pages = PAGE_TYPE.equals(checkinType);
		return checkIn(bizAppId, checkinType, svnPath, localPath, userName, passWord, annotation, checkinAppFlag,
				pages ? bizIds : Collections.emptyList(), pages ? Collections.emptyList() : bizIds, pageUnits);
	}

	/**
	 * Exports the chosen metadata (the app's own with checkinAppFlag, the pages, in their function group where
	 * pageUnits gives one, and the scripts) into the working copy at localPath, a checkout of svnPath, and commits its
	 * metadata folder with the annotation. The result has one key: "SUCCESS", "EMPTY COMMIT" (nothing changed),
	 * "CONFLICT" (the repository changed the files since the working copy was checked out) or "ERROR" (the
	 * repository's message).
	 */
	public static JSONObject checkIn(String bizAppId, String checkinType, String svnPath, String localPath, String userName,
			String passWord, String annotation, boolean checkinAppFlag, List<String> pageIds, List<String> scriptIds,
			Map<String, String> pageUnits) {
		JSONObject result = new JSONObject();
		SVNClientManager client = SVNCommonUtil.authSvn(svnPath, userName, passWord);
		try {
			File workingCopy = new File(localPath);
			// The checkout comes before the export, so that the exported files land inside a
			// working copy.
			checkout(client, SVNURL.parseURIEncoded(svnPath), workingCopy);
			exportChosen(bizAppId, localPath, checkinAppFlag, pageIds, pageUnits, scriptIds);
			File metadata = new File(workingCopy, METADATA);
			// No metadata folder means nothing was exported, so the result is an empty commit
			// without contacting the repository.
			if (!metadata.isDirectory()) {
				result.put(DevportalUtil.EMPTY_COMMIT, DevportalUtil.EMPTY_COMMIT);
				return result;
			}
			// With force, an already versioned folder is no error, and only its unversioned files
			// are scheduled for addition.
			client.getWCClient().doAdd(metadata, true, false, false, SVNDepth.INFINITY, false, false);
			// This has to come before the commit, which can only change locked files whose tokens
			// the working copy holds.
			takeOwnLocks(client, metadata, userName);
			SVNCommitInfo info = client.getCommitClient().doCommit(new File[]{metadata}, false, annotation, null, null,
					false, false, SVNDepth.INFINITY);
			// A commit with no changes yields a revision below zero.
			if (info.getNewRevision() < 0) {
				result.put(DevportalUtil.EMPTY_COMMIT, DevportalUtil.EMPTY_COMMIT);
			} else {
				result.put(DevportalUtil.SUCCESS, String.valueOf(info.getNewRevision()));
			}
		} catch (SVNException e) {
			// Out-of-date errors are reported as CONFLICT, so the user is told to update rather
			// than shown the raw message.
			if (outOfDate(e.getErrorMessage())) {
				result.put(DevportalUtil.CONFLICT, ResManager.loadKDString("SVN上的元数据已被他人修改，请先更新后再签入。", "SVNManageUtil_4", PROJECT));
			} else {
				result.put(DevportalUtil.ERROR, e.getErrorMessage().getFullMessage());
			}
		} catch (RuntimeException e) {
			result.put(DevportalUtil.ERROR, String.valueOf(e.getMessage()));
		} finally {
			// The client is disposed on every path, including the early empty-commit return.
			client.dispose();
		}
		return result;
	}

	/**
	 * Exports the chosen metadata under root: the app's own with checkinApp, the pages (each in its function group where
	 * pageUnits gives one) and the scripts.
	 */
	public static void exportChosen(String bizAppId, String root, boolean checkinApp, List<String> pageIds, Map<String, ?> pageUnits,
			List<String> scriptIds) {
		if (checkinApp) {
			DevportalUtil.expAppMetadata(bizAppId, root, DevportalUtil.CHECKIN_APP);
		}
		// A null list is treated as empty.
		for (String pageId : pageIds == null ? Collections.<String>emptyList() : pageIds) {
			Object unitId = pageUnits == null ? null : pageUnits.get(pageId);
			// A page with no function group is exported without one.
			if (StringUtils.isBlank(unitId)) {
				DevportalUtil.expFormMetadata(pageId, root, DevportalUtil.CHECKIN_PAGE);
			} else {
				DevportalUtil.expFormMetadata(pageId, bizAppId, unitId.toString(), root, DevportalUtil.CHECKIN_PAGE);
			}
		}
		for (String scriptId : scriptIds == null ? Collections.<String>emptyList() : scriptIds) {
			DevportalUtil.expScriptMeta(scriptId, root);
		}
	}

	/** Shows the outcome of a check-in; with isChecked the client keeps the session id (svnMsg) of the login. */
	public static void checkinMsg(JSONObject checkInReturnMsg, String svnMsg, IFormView view, boolean isChecked) {
		// The client keeps the session id only when isChecked, so that a later check-in can reuse
		// the login.
		if (isChecked) {
			JSONObject session = new JSONObject();
			session.put("svnmsg", svnMsg);
			view.getService(IClientViewProxy.class).addAction("SAVE_JSESSION_ID", session);
		}
		// The keys are tested in this order: conflict, error, empty commit, success. Only the
		// first one present is shown.
		if (StringUtils.isNotBlank(checkInReturnMsg.get(DevportalUtil.CONFLICT))) {
			view.showTipNotification(checkInReturnMsg.getString(DevportalUtil.CONFLICT));
		} else if (StringUtils.isNotBlank(checkInReturnMsg.get(DevportalUtil.ERROR))) {
			view.showErrorNotification(checkInReturnMsg.getString(DevportalUtil.ERROR));
		} else if (StringUtils.isNotBlank(checkInReturnMsg.get(DevportalUtil.EMPTY_COMMIT))) {
			view.showTipNotification(ResManager.loadKDString("未成功签入，可能原因：元数据无变化。", "SVNManageUtil_5", PROJECT));
		} else if (StringUtils.isNotBlank(checkInReturnMsg.get(DevportalUtil.SUCCESS))) {
			view.showSuccessNotification(ResManager.loadKDString("元数据已签入", "SVNManageUtil_6", PROJECT));
		}
	}

	/** The {username, password} that the session keeps for the SVN path, or null. */
	private static JSONObject credentials(String svnPath, String sessionId) {
		// The session key includes the SVN path, so credentials are kept per repository path.
		String login = SessionDAOFactory.getSessionDAO(sessionId).getAttribute(AppUtils.getSessionKey(svnPath, sessionId));
		JSONObject user = StringUtils.isBlank(login) ? null : JSONObject.parseObject(login);
		// A stored login without a username counts as no login.
		return user == null || StringUtils.isBlank(user.getString("username")) ? null : user;
	}

	private static void showLogin(String bizAppId, String svnPath, String callBack, AbstractFormPlugin plugin) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_svnlogin");
		parameter.setCaption(ResManager.loadKDString("登录SVN", "SVNManageUtil_7", PROJECT));
		parameter.setCustomParam(BIZAPPID, bizAppId);
		parameter.setCustomParam(SVNPATH, svnPath);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(plugin, callBack));
		plugin.getView().showForm(parameter);
	}

	/** Makes the folder a working copy of the URL: one of another URL (or none) is replaced by a fresh checkout. */
	private static void checkout(SVNClientManager client, SVNURL url, File workingCopy) throws SVNException {
		// An existing working copy of the same URL is reused as it stands, without an update.
		if (new File(workingCopy, ".svn").isDirectory()) {
			try {
				if (url.equals(client.getWCClient().doInfo(workingCopy, SVNRevision.WORKING).getURL())) {
					return;
				}
			} catch (SVNException e) {
				// not a usable working copy: checked out again below
			}
		}
		// The folder's content is deleted first, so that the checkout does not run into stale or
		// foreign files. Anything local there is lost.
		AppUtils.deleteKd(workingCopy);
		client.getUpdateClient().doCheckout(url, workingCopy, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
	}

	private static boolean outOfDate(SVNErrorMessage error) {
		// The matching code may sit on a child message, so the whole chain is searched.
		for (SVNErrorMessage e = error; e != null; e = e.getChildErrorMessage()) {
			SVNErrorCode code = e.getErrorCode();
			if (code == SVNErrorCode.FS_TXN_OUT_OF_DATE || code == SVNErrorCode.WC_NOT_UP_TO_DATE
					|| code == SVNErrorCode.FS_CONFLICT || code == SVNErrorCode.FS_ALREADY_EXISTS) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The working copy takes over the user's own repository locks of the files it changes (locks taken in the portal,
	 * whose tokens it does not hold), so that the commit may change those files; the commit then releases them.
	 */
	private static void takeOwnLocks(SVNClientManager client, File metadata, String userName) throws SVNException {
		List<File> own = new ArrayList<>();
		// Remote is true so that repository locks are reported. Only changed items are reported,
		// since reportAll is false.
		client.getStatusClient().doStatus(metadata, SVNRevision.HEAD, SVNDepth.INFINITY, true, false, false, false, status -> {
			SVNLock lock = status.getRemoteLock();
			// Only changed files qualify whose lock belongs to this user (name compared ignoring
			// case) and whose token the working copy lacks.
			if (lock != null && status.getLocalLock() == null && lock.getOwner().equalsIgnoreCase(userName)
					&& status.getContentsStatus() != SVNStatusType.STATUS_NORMAL) {
				own.add(status.getFile());
			}
		}, null);
		if (!own.isEmpty()) {
			// With steal set, the lock moves into this working copy, along with its token.
			client.getWCClient().doLock(own.toArray(new File[0]), true, null);
		}
	}
}
