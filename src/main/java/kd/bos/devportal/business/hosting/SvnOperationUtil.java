package kd.bos.devportal.business.hosting;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.hosting.SVNCommonUtil;
import kd.bos.devportal.common.hosting.SVNUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployScript;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLock;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.ISVNLockHandler;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCopySource;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * SVN operations started from the developer portal's lists: the confirm before an operation, the login when the
 * session keeps no credentials, and the operation itself ("svnrevert" of an app: its function groups and menus are
 * restored from the app's metadata file in the repository).
 */
public class SvnOperationUtil {
	private static final String PROJECT = "bos-devportal-business";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String SCRIPT = "script";
	private static final String SCRIPT_ENTITY = "ide_pluginscript";
	private static final String SVNPATH = "svnpath";
	/**
	 * Keeps its trailing slash; file paths are METADATA + name, relative to the repository opened
	 * at the SVN path.
	 */
	private static final String METADATA = "metadata/";

	private SvnOperationUtil() {
	}

	/** Asks the user to confirm the operation; the answer comes back as "svnOperateCallBack" with page cache "svninfo". */
	public static void svnConfirmOperate(String id, String type, String operateKey, String sessionId, AbstractFormPlugin plugin) {
		JSONObject svnInfo = new JSONObject();
		svnInfo.put("svnoperateid", id);
		svnInfo.put("svnoperatetype", type);
		svnInfo.put("svnoperatekey", operateKey);
		svnInfo.put("svnoperatesessionid", sessionId);
		// The confirm callback gets only the answer, so the operation's parameters travel in the
		// page cache. A second confirm before the answer overwrites them.
		plugin.getPageCache().put("svninfo", svnInfo.toJSONString());
		plugin.getView().showConfirm(String.format(ResManager.loadKDString("确定执行SVN操作“%s”吗？", "SvnOperationUtil_0", PROJECT),
				operateKey), MessageBoxOptions.YesNo, new ConfirmCallBackListener("svnOperateCallBack"));
	}

	/**
	 * Runs the operation on the item (id, type) with the credentials that the session keeps for the app's SVN path,
	 * or those of the plug-in's last login (page cache username, password); without any it opens the SVN login
	 * ("svnlogincallback", page cache "svnmsg" = the session id), which comes back here.
	 */
	public static void beforeSvnOperate(String operateKey, String id, String type, String sessionId, boolean isChecked,
			AbstractFormPlugin plugin) {
		String svnPath = AppUtils.getSVNPathByAppId(GitOperationUtil.appIdOf(id, type));
		if (StringUtils.isBlank(svnPath)) {
			plugin.getView().showTipNotification(ResManager.loadKDString("请先在svn管理中配置svn路径。", "SvnOperationUtil_1", PROJECT));
			return;
		}
		// The session keeps the login as JSON under a key per SVN path and session. Without a
		// session id there is no stored login.
		String login = StringUtils.isBlank(sessionId) ? null
				: SessionDAOFactory.getSessionDAO(sessionId).getAttribute(AppUtils.getSessionKey(svnPath, sessionId));
		JSONObject user = StringUtils.isBlank(login) ? new JSONObject() : JSONObject.parseObject(login);
		// The page cache is used only when the session gives no user name. The password then also
		// comes from the cache, even when the session held one.
		if (StringUtils.isBlank(user.getString(USERNAME))) {
			user.put(USERNAME, plugin.getPageCache().get(USERNAME));
			user.put(PASSWORD, plugin.getPageCache().get(PASSWORD));
		}
		if (StringUtils.isBlank(user.getString(USERNAME))) {
			plugin.getPageCache().put("svnmsg", sessionId);
			// showCheckIn overwrites svnmsg with AppUtils.sessionId(sessionId); old_svnmsg keeps
			// the id passed in here.
			if ("svndiff".equals(operateKey)) {
				plugin.getPageCache().put("old_svnmsg", sessionId);
			}
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("bos_devp_svnlogin");
			parameter.setCaption(ResManager.loadKDString("登录SVN", "SvnOperationUtil_2", PROJECT));
			parameter.setCustomParam("svnoperatekey", operateKey);
			parameter.setCustomParam("svnoperateid", id);
			parameter.setCustomParam("svnoperatetype", type);
			parameter.setCustomParam("svnpath", svnPath);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCloseCallBack(new CloseCallBack(plugin, "svnlogincallback"));
			plugin.getView().showForm(parameter);
		} else if ("svnrevert".equals(operateKey) && "app".equals(type)) {
			revertApp(id, svnPath, user, plugin);
		} else if (!"app".equals(type) && !"cloud".equals(type)) {
			operateItem(operateKey, id, type, sessionId, isChecked, svnPath, user, plugin);
		} else {
			plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("不支持的SVN操作：%s", "SvnOperationUtil_3", PROJECT),
					operateKey + " " + type));
		}
	}

	/** Restores the app's function groups and menus from <svnpath>/metadata/<number>.appx at HEAD. */
	private static void revertApp(String bizAppId, String svnPath, JSONObject user, AbstractFormPlugin plugin) {
		AppMetadata app = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		SVNRepository repository = repository(svnPath, user.getString(USERNAME), user.getString(PASSWORD));
		// The app number is used as is, unlike a script's lower-cased file name.
		String file = "metadata/" + app.getNumber() + ".appx";
		try {
			// The working copy is reverted and updated first, even when the repository then turns
			// out to have no file.
			updateWorkingCopy(bizAppId, svnPath, user);
			// Revision -1 means HEAD.
			if (repository.checkPath(file, -1) != SVNNodeKind.FILE) {
				plugin.getView().showTipNotification(ResManager.loadKDString("SVN上没有该应用的元数据。", "SvnOperationUtil_4", PROJECT));
				return;
			}
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			repository.getFile(file, -1, null, content);
			Map<String, Object> result = restoreApp(app, content.toString(StandardCharsets.UTF_8));
			// Anything other than Boolean TRUE under "success", including a missing key, is shown
			// as a failure.
			if (Boolean.TRUE.equals(result.get("success"))) {
				plugin.getView().showSuccessNotification(ResManager.loadKDString("应用信息已恢复到SVN最新版本。", "SvnOperationUtil_5", PROJECT));
			} else {
				plugin.getView().showErrorNotification(String.valueOf(result.get("message")));
			}
		} catch (SVNException e) {
			plugin.getView().showErrorNotification(e.getErrorMessage().getFullMessage());
		} finally {
			repository.closeSession();
		}
	}

	/**
	 * The SVN operations on one page or script (type "script"; any other type is a page), whose metadata files are
	 * <svnpath>/metadata/<file>: svnlog shows their history; svndiff compares them with the repository, and what the user
	 * checks in there comes back as "svncheckincallback"; svnclean cleans up the app's working copy; the others act on
	 * the files in the repository.
	 */
	private static void operateItem(String operateKey, String id, String type, String sessionId, boolean isChecked,
			String svnPath, JSONObject user, AbstractFormPlugin plugin) {
		boolean script = SCRIPT.equals(type);
		if ("svnlog".equals(operateKey)) {
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId(script ? "bos_devp_svnlog" : "bos_devp_pagesvnlog");
			parameter.setCaption(ResManager.loadKDString("SVN日志", "SvnOperationUtil_6", PROJECT));
			parameter.setCustomParam("id", id);
			parameter.setCustomParam("type", type);
			parameter.setCustomParam(SVNPATH, svnPath);
			parameter.setCustomParam(USERNAME, user.getString(USERNAME));
			parameter.setCustomParam(PASSWORD, user.getString(PASSWORD));
			parameter.setCustomParam("sessionid", sessionId);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			plugin.getView().showForm(parameter);
		} else if ("svndiff".equals(operateKey)) {
			showCheckIn(id, script, sessionId, isChecked, svnPath, user, plugin);
		} else if ("svnclean".equals(operateKey)) {
			File workingCopy = workingCopy(GitOperationUtil.appIdOf(id, type));
			// svnclean needs no repository access; without a .svn folder there is nothing to
			// clean.
			if (!new File(workingCopy, ".svn").isDirectory()) {
				plugin.getView().showTipNotification(ResManager.loadKDString("本地没有该应用的工作副本。", "SvnOperationUtil_7", PROJECT));
				return;
			}
			SVNClientManager client = SVNCommonUtil.authSvn(svnPath, user.getString(USERNAME), user.getString(PASSWORD));
			try {
				// Cleanup releases working-copy locks left by an interrupted operation.
				client.getWCClient().doCleanup(workingCopy);
				plugin.getView().showSuccessNotification(ResManager.loadKDString("已清理本地工作副本。", "SvnOperationUtil_8", PROJECT));
			} catch (SVNException e) {
				plugin.getView().showErrorNotification(e.getErrorMessage().getFullMessage());
			} finally {
				client.dispose();
			}
		} else {
			actOnFiles(operateKey, id, script, svnPath, user, plugin);
		}
	}

	/**
	 * Opens the comparison of the item's metadata with the repository's (bos_devp_svndiff); a check-in chosen there
	 * comes back as "svncheckincallback", which reads the session's plain username and password and the page cache
	 * bizid, bizappid, checkintype, svnmsg, ischecked and pathmsg {svnpath, localpath}.
	 */
	private static void showCheckIn(String id, boolean script, String sessionId, boolean isChecked, String svnPath,
			JSONObject user, AbstractFormPlugin plugin) {
		// This resolved id is both stored in svnmsg and passed as sessionid, so the dialog and the
		// callback read the same session.
		String session = AppUtils.sessionId(sessionId);
		String bizAppId = GitOperationUtil.appIdOf(id, script ? SCRIPT : "page");
		SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(session);
		// The credentials are stored twice: as plain username and password attributes, and as JSON
		// under the diff key of this path and session.
		sessionDao.setAttribute(USERNAME, user.getString(USERNAME));
		sessionDao.setAttribute(PASSWORD, user.getString(PASSWORD));
		sessionDao.setAttribute(AppUtils.getSessionKeyForSvnDiff(svnPath, session), user.toJSONString());
		JSONObject pathMsg = new JSONObject();
		pathMsg.put(SVNPATH, svnPath);
		pathMsg.put("localpath", workingCopy(bizAppId).getPath());
		IPageCache cache = plugin.getPageCache();
		cache.put("bizid", id);
		cache.put("bizappid", bizAppId);
		cache.put("checkintype", script ? "SCRIPT_TYPE" : "PAGE_TYPE");
		cache.put("svnmsg", session);
		cache.put("ischecked", String.valueOf(isChecked));
		cache.put("pathmsg", pathMsg.toJSONString());
		List<String> files = itemFiles(id, script);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_svndiff");
		parameter.setCaption(ResManager.loadKDString("svn差异比较(", "SvnOperationUtil_9", PROJECT)
				+ (files.isEmpty() ? id : files.get(0)) + ")");
		parameter.setCustomParam("type", script ? SCRIPT : "page");
		parameter.setCustomParam("id", id);
		parameter.setCustomParam("filename", files.isEmpty() ? null : files.get(0));
		parameter.setCustomParam(SVNPATH, svnPath);
		parameter.setCustomParam("oldversion", "locale");
		parameter.setCustomParam("newversion", "head");
		parameter.setCustomParam("compare", Boolean.FALSE);
		parameter.setCustomParam("sessionid", session);
		OpenStyle style = new OpenStyle();
		StyleCss css = new StyleCss();
		css.setHeight("760");
		css.setWidth("1200");
		style.setInlineStyleCss(css);
		style.setShowType(ShowType.Modal);
		parameter.setOpenStyle(style);
		parameter.setCloseCallBack(new CloseCallBack(plugin, "svncheckincallback"));
		plugin.getView().showForm(parameter);
	}

	/**
	 * svnrevert restores the item from its file at HEAD; svndelete deletes its files; svnmove moves its files from
	 * wherever else in the repository they are into <svnpath>/metadata; svnlock and svnunlock take and release the
	 * user's locks of its files.
	 */
	private static void actOnFiles(String operateKey, String id, boolean script, String svnPath, JSONObject user,
			AbstractFormPlugin plugin) {
		List<String> files = itemFiles(id, script);
		SVNRepository repository = repository(svnPath, user.getString(USERNAME), user.getString(PASSWORD));
		try {
			List<String> inRepository = new ArrayList<>();
			// Only names present at HEAD as files count; a folder of the same name does not.
			for (String file : files) {
				if (repository.checkPath(METADATA + file, -1) == SVNNodeKind.FILE) {
					inRepository.add(file);
				}
			}
			// svnmove is tested before the empty check because it looks for the files outside
			// metadata, where none being in metadata is expected.
			if ("svnmove".equals(operateKey)) {
				moveHere(repository, files, svnPath, user, plugin);
			} else if (inRepository.isEmpty()) {
				plugin.getView().showTipNotification(ResManager.loadKDString("SVN上没有该资源的元数据。", "SvnOperationUtil_10", PROJECT));
			} else if ("svnrevert".equals(operateKey)) {
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				// Only the item's first deploy file is restored; for a page, its other files are
				// not read.
				repository.getFile(METADATA + files.get(0), -1, null, content);
				restoreItem(id, script, content.toString(StandardCharsets.UTF_8));
				plugin.getView().showSuccessNotification(ResManager.loadKDString("已还原为SVN最新版本。", "SvnOperationUtil_11", PROJECT));
			} else if ("svndelete".equals(operateKey)) {
				// The tokens of existing locks go with the commit; without its token, a locked
				// path cannot be deleted.
				Map<String, String> tokens = new HashMap<>();
				for (String file : inRepository) {
					SVNLock lock = repository.getLock(METADATA + file);
					if (lock != null) {
						tokens.put(lock.getPath(), lock.getID());
					}
				}
				ISVNEditor editor = repository.getCommitEditor("delete " + String.join(", ", inRepository), tokens, false, null);
				// Each openRoot and openDir opens at HEAD and needs its own closeDir. The second
				// closeDir closes the root, and closeEdit makes the single commit.
				editor.openRoot(-1);
				editor.openDir("metadata", -1);
				for (String file : inRepository) {
					editor.deleteEntry(METADATA + file, -1);
				}
				editor.closeDir();
				editor.closeDir();
				editor.closeEdit();
				plugin.getView().showSuccessNotification(ResManager.loadKDString("已从SVN删除：", "SvnOperationUtil_12", PROJECT)
						+ String.join(", ", inRepository));
			} else if ("svnlock".equals(operateKey) || "svnunlock".equals(operateKey)) {
				lock("svnlock".equals(operateKey), repository, inRepository, user.getString(USERNAME), plugin);
			} else {
				plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("不支持的SVN操作：%s", "SvnOperationUtil_3", PROJECT),
						operateKey));
			}
			// Every key but lock and unlock reaches this, including the "nothing in SVN" tip and
			// an unsupported key, so the working copy is reverted and updated to HEAD.
			if (!"svnlock".equals(operateKey) && !"svnunlock".equals(operateKey)) {
				updateWorkingCopy(GitOperationUtil.appIdOf(id, script ? SCRIPT : "page"), svnPath, user);
			}
		} catch (SVNException e) {
			// An SVN failure anywhere above skips the working-copy update.
			plugin.getView().showErrorNotification(e.getErrorMessage().getFullMessage());
		} finally {
			repository.closeSession();
		}
	}

	/** Takes (or releases) the user's locks of the files; a lock that someone else holds is not touched. */
	private static void lock(boolean lock, SVNRepository repository, List<String> files, String userName,
			AbstractFormPlugin plugin) throws SVNException {
		// TreeMaps, so files are locked, unlocked and listed in path order.
		Map<String, Long> toLock = new TreeMap<>();
		Map<String, String> toUnlock = new TreeMap<>();
		for (String file : files) {
			SVNLock held = repository.getLock(METADATA + file);
			// A single file locked by someone else stops the call before anything is locked or
			// unlocked.
			if (held != null && !held.getOwner().equalsIgnoreCase(userName)) {
				plugin.getView().showTipNotification(String.format(ResManager.loadKDString("%s已被%s锁定。", "SvnOperationUtil_13", PROJECT),
						file, held.getOwner()));
				return;
			}
			// Files this user has already locked (for lock) or that are not locked (for unlock)
			// are left out.
			if (lock && held == null) {
				// -1 passes no base revision to check the file against.
				toLock.put(METADATA + file, -1L);
			} else if (!lock && held != null) {
				toUnlock.put(METADATA + file, held.getID());
			}
		}
		// Reached when every file is already in the wanted state.
		if (toLock.isEmpty() && toUnlock.isEmpty()) {
			plugin.getView().showTipNotification(lock ? ResManager.loadKDString("该资源已被您锁定。", "SvnOperationUtil_14", PROJECT)
					: ResManager.loadKDString("该资源没有被锁定。", "SvnOperationUtil_15", PROJECT));
			return;
		}
		ISVNLockHandler handler = new ISVNLockHandler() {
			@Override
			public void handleLock(String path, SVNLock svnLock, SVNErrorMessage error) throws SVNException {
				// A per-path failure reported through the handler becomes an exception, so no
				// success notification is shown.
				if (error != null) {
					throw new SVNException(error);
				}
			}

			@Override
			public void handleUnlock(String path, SVNLock svnLock, SVNErrorMessage error) throws SVNException {
				handleLock(path, svnLock, error);
			}
		};
		if (lock) {
			// stealLock false: a lock that someone else took in the meantime is not taken over.
			repository.lock(toLock, "locked in the developer portal", false, handler);
			plugin.getView().showSuccessNotification(ResManager.loadKDString("已锁定：", "SvnOperationUtil_16", PROJECT)
					+ String.join(", ", toLock.keySet()).replace(METADATA, ""));
		} else {
			// breakLock false: only locks whose token is given are released.
			repository.unlock(toUnlock, false, handler);
			plugin.getView().showSuccessNotification(ResManager.loadKDString("已解锁：", "SvnOperationUtil_17", PROJECT)
					+ String.join(", ", toUnlock.keySet()).replace(METADATA, ""));
		}
	}

	/** Moves the item's files found elsewhere in the repository into <svnpath>/metadata, in one commit. */
	private static void moveHere(SVNRepository repository, List<String> files, String svnPath, JSONObject user,
			AbstractFormPlugin plugin) throws SVNException {
		// This is the absolute path of <svnpath>/metadata without the trailing slash, which is the
		// form of the folder paths that find compares against.
		String target = repository.getRepositoryPath(METADATA.substring(0, METADATA.length() - 1));
		List<SVNCopySource> sources = new ArrayList<>();
		// true asks the server for the root instead of relying on a cached value.
		SVNURL root = repository.getRepositoryRoot(true);
		// Walks the whole repository from its root at HEAD, so the cost grows with the
		// repository's size.
		find(repository, "/", files, target, root, sources);
		if (sources.isEmpty()) {
			plugin.getView().showTipNotification(ResManager.loadKDString("SVN上没有需要移动的文件。", "SvnOperationUtil_18", PROJECT));
			return;
		}
		SVNClientManager client = SVNCommonUtil.authSvn(svnPath, user.getString(USERNAME), user.getString(PASSWORD));
		try {
			List<String> moved = new ArrayList<>();
			for (SVNCopySource source : sources) {
				String name = SVNPathUtil.tail(source.getURL().getPath());
				// isMove, makeParents and failWhenDstExists are all true. Each file moves in its
				// own commit, metadata is created if missing, and an existing file of that name in
				// metadata fails the move. A failure leaves earlier moves committed.
				client.getCopyClient().doCopy(new SVNCopySource[]{source}, root.appendPath(target + "/" + name, false), true, true,
						true, "move " + name, null);
				// The path is shown as it lies below the repository root.
				moved.add(source.getURL().getPath().substring(root.getPath().length()));
			}
			plugin.getView().showSuccessNotification(ResManager.loadKDString("已移动到", "SvnOperationUtil_19", PROJECT)
					+ svnPath + "/metadata：" + String.join(", ", moved));
		} finally {
			client.dispose();
		}
	}

	/** Collects the files of the names under the folder (absolute repository path), other than those in target. */
	private static void find(SVNRepository repository, String folder, List<String> names, String target, SVNURL root,
			List<SVNCopySource> sources) throws SVNException {
		Collection<SVNDirEntry> entries = new ArrayList<>();
		repository.getDir(folder, -1, null, entries);
		for (SVNDirEntry entry : entries) {
			// The root folder "/" is joined without a second slash.
			String path = (folder.endsWith("/") ? folder : folder + "/") + entry.getName();
			if (entry.getKind() == SVNNodeKind.DIR) {
				find(repository, path, names, target, root, sources);
			} else if (names.contains(entry.getName()) && !folder.equals(target)) {
				// The peg and operative revision are both HEAD.
				sources.add(new SVNCopySource(SVNRevision.HEAD, SVNRevision.HEAD, root.appendPath(path, false)));
			}
		}
	}

	/** The repository at the SVN path, signed in with the user and password. */
	static SVNRepository repository(String svnPath, String userName, String passWord) {
		JSONObject svnMsg = new JSONObject();
		svnMsg.put(SVNPATH, svnPath);
		svnMsg.put(USERNAME, userName);
		svnMsg.put(PASSWORD, passWord);
		return (SVNRepository) SVNUtil.getRepositoryAndCommitClient(svnMsg).get("repository");
	}

	/** Takes the app's function groups and menus from the content of its metadata file and saves it; the save's result. */
	static Map<String, Object> restoreApp(AppMetadata app, String content) {
		AppMetadata saved = JSON.parseObject(content, AppMetadata.class);
		// Only function groups and menus come from the file; every other field of app stays as
		// loaded.
		app.setAppFunctionPackets(saved.getAppFunctionPackets());
		app.setAppMenus(saved.getAppMenus());
		return AppMetaServiceHelper.save(app);
	}

	/**
	 * The names of the item's metadata files: a page's deploy files (<number>.dym and its <number>.<lang>.dymx files), a script's
	 * <number>.ks in lower case (as the check-in writes them).
	 */
	static List<String> itemFiles(String id, boolean script) {
		List<String> names = new ArrayList<>();
		if (script) {
			for (DeployFile file : MetadataDao.getScriptDeployFile(new String[]{id})) {
				names.add(file.getFileName().toLowerCase());
			}
		} else {
			for (DeployFile file : MetadataDao.getFormDeployFile(id)) {
				names.add(file.getFileName());
			}
		}
		// An item with no deploy file gives an empty list.
		return names;
	}

	/**
	 * Restores the item from the content of its main metadata file: a page is deployed into the group and app it is
	 * linked to (and its runtime metadata, or its master's, rebuilt), a script takes the file's script text.
	 */
	static void restoreItem(String id, boolean script, String content) {
		if (script) {
			DcxmlSerializer serializer = new DcxmlSerializer(DeployScript.getDCBinder());
			// Collection rows are read without their primary key values.
			serializer.setColloctionIgnorePKValue(true);
			DeployScript deployed = (DeployScript) serializer.deserializeFromString(content, null);
			DynamicObject row = BusinessDataServiceHelper.loadSingle(id, SCRIPT_ENTITY);
			// Only the first script's context is written to the row; nothing is redeployed.
			row.set("txt_scriptcontext_tag", deployed.getScripts().get(0).getString("context"));
			SaveServiceHelper.save(new DynamicObject[]{row});
			return;
		}
		DynamicObject link = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizunit,bizapp",
				new QFilter[]{new QFilter("form", "=", id)});
		// A page linked to no unit is deployed with no group, into the app that
		// MetadataDao.getAppIdByFormId finds.
		MetadataDao.deployMetadata(content, link == null ? null : link.getString("bizunit"),
				link == null ? MetadataDao.getAppIdByFormId(id) : link.getString("bizapp"));
		DynamicObject form = BusinessDataServiceHelper.loadSingle(id, "bos_formmeta", "id,type,masterid");
		// For type "2" with a master id, the master's runtime metadata is rebuilt instead of this
		// form's.
		MetadataDao.rebuildRuntimeMetaById(form != null && "2".equals(form.getString("type"))
				&& StringUtils.isNotBlank(form.getString("masterid")) ? form.getString("masterid") : id);
	}

	/**
	 * Brings the app's working copy, where there is one, to HEAD, so that the next check-in commits on what the repository
	 * holds now; what an earlier check-in left in it is reverted first (each check-in exports the metadata again).
	 */
	private static void updateWorkingCopy(String bizAppId, String svnPath, JSONObject user) throws SVNException {
		File workingCopy = workingCopy(bizAppId);
		// Without a working copy nothing is done and no client is made.
		if (!new File(workingCopy, ".svn").isDirectory()) {
			return;
		}
		SVNClientManager client = SVNCommonUtil.authSvn(svnPath, user.getString(USERNAME), user.getString(PASSWORD));
		try {
			// Reverting first drops local changes, so the update has nothing to merge with.
			client.getWCClient().doRevert(new File[]{workingCopy}, SVNDepth.INFINITY, null);
			// true lets unversioned files in the way be taken over instead of failing the update;
			// false keeps the working copy's depth.
			client.getUpdateClient().doUpdate(workingCopy, SVNRevision.HEAD, SVNDepth.INFINITY, true, false);
		} finally {
			client.dispose();
		}
	}

	/** The user's working copy of the app's SVN path (as the check-in makes it): ~/metadata/<app number>. */
	private static File workingCopy(String bizAppId) {
		AppMetadata app = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		// When the app is not in the cache, the folder is named by the app id, which is a
		// different path from the one named by number.
		return new File(DevportalUtil.USER_HOME, METADATA + (app == null ? bizAppId : app.getNumber()));
	}
}
