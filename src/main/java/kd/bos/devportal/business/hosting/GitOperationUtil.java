package kd.bos.devportal.business.hosting;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.plugin.BizAppListPlugin;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.SVNManageUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.session.SessionDAOFactory;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.util.io.DisabledOutputStream;

/**
 * Git code hosting of apps, clouds, pages and scripts. An app's Git setting is kept on its bos_devportal_bizapp row:
 * giturl (where its repositories are), gitrepository (the project's repository), personalgitrepository (the
 * developer's own, pushed to instead when set), gitbranch and gitrootpath (the app's folder in the repository). Each
 * user works in a local clone per app (~/metadata/git/<user>/<app number>); metadata goes to <root>/metadata/<file>.
 * A push or update that meets commits of others changing the same files is a conflict: the plug-in is asked to
 * resolve it.
 */
public class GitOperationUtil {
	private static final String PROJECT = "bos-devportal-business";
	private static final String BIZAPPID = "bizappid";
	private static final String GITURL = "giturl";
	private static final String GITREPOSITORY = "gitrepository";
	private static final String GITBRANCH = "gitbranch";
	private static final String GITROOTPATH = "gitrootpath";
	private static final String PERSONALGITREPOSITORY = "personalgitrepository";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String METADATA = "metadata";

	private GitOperationUtil() {
	}

	/** Asks the user to confirm the operation; the answer comes back as "gitOperateCallBack" with page cache "gitinfo". */
	public static void gitConfirmOperate(String id, String type, String operateKey, String sessionId, AbstractFormPlugin plugin) {
		JSONObject gitInfo = new JSONObject();
		gitInfo.put("gitoperateid", id);
		gitInfo.put("gitoperatetype", type);
		gitInfo.put("gitoperatekey", operateKey);
		gitInfo.put("gitoperatesessionid", sessionId);
		// The operation is kept here because the confirm callback carries only its own id.
		plugin.getPageCache().put("gitinfo", gitInfo.toJSONString());
		String message;
		if ("push".equals(operateKey)) {
			message = ResManager.loadKDString("确定将本地提交推送到远程仓库吗？", "GitOperationUtil_0", PROJECT);
		} else if ("update".equals(operateKey)) {
			message = ResManager.loadKDString("确定从远程仓库更新吗？应用信息将被仓库中的版本覆盖。", "GitOperationUtil_1", PROJECT);
		} else if ("revert".equals(operateKey) && ("app".equals(type) || "cloud".equals(type))) {
			message = ResManager.loadKDString("确定还原为远程仓库的版本吗？未推送的本地提交将被丢弃。", "GitOperationUtil_2", PROJECT);
		} else if ("revert".equals(operateKey)) {
			message = ResManager.loadKDString("确定将该资源还原为远程仓库的版本吗？远程仓库的提交将合并到本地，该资源未推送的修改将被覆盖。",
					"GitOperationUtil_19", PROJECT);
		} else {
			message = String.format(ResManager.loadKDString("确定执行Git操作“%s”吗？", "GitOperationUtil_3", PROJECT), operateKey);
		}
		plugin.getView().showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener("gitOperateCallBack"));
	}

	/**
	 * Runs the operation on the item (id, type: app, cloud, page or script) in its app's repository, with the
	 * credentials that the session keeps, or those of the plug-in's last login (page cache username, password);
	 * without any it opens the Git login ("gitlogincallback"), whose return leads to gitOperate.
	 */
	public static void beforeGitOperate(String operateKey, String id, String type, String sessionId, AbstractFormPlugin plugin) {
		String bizAppId = appIdOf(id, type);
		JSONObject config = gitConfig(bizAppId);
		if (config == null) {
			plugin.getView().showTipNotification(ResManager.loadKDString("请先在Git管理中配置Git仓库。", "GitOperationUtil_4", PROJECT));
			return;
		}
		JSONObject user = gitCredentials(config.getString(GITURL), sessionId);
		// The page cache login is used only when its user name is not blank.
		if (user == null && StringUtils.isNotBlank(plugin.getPageCache().get(USERNAME))) {
			user = new JSONObject();
			user.put(USERNAME, plugin.getPageCache().get(USERNAME));
			user.put(PASSWORD, plugin.getPageCache().get(PASSWORD));
		}
		if (user == null) {
			FormShowParameter parameter = login(config, bizAppId, sessionId, plugin, "gitlogincallback");
			parameter.setCustomParam("gitoperatekey", operateKey);
			parameter.setCustomParam("gitoperateid", id);
			parameter.setCustomParam("gitoperatetype", type);
			plugin.getView().showForm(parameter);
			return;
		}
		gitOperate(bizAppId, config.getString(GITURL), config.getString(GITREPOSITORY), config.getString(GITBRANCH),
				config.getString(GITROOTPATH), config.getString(PERSONALGITREPOSITORY), user.getString(USERNAME),
				user.getString(PASSWORD), operateKey, id, type, plugin);
	}

	/**
	 * Runs the operation: "commit" (the item's metadata, for an app the selection in page cache "commitParams", is
	 * committed in the local clone; then the user may push it), "push", "update" (merges the remote's commits and
	 * restores the app's function groups and menus from it) or "revert" (drops the local commits, then restores).
	 */
	public static void gitOperate(String bizAppId, String gitUrl, String gitRepository, String gitBranch, String gitRootpath,
			String personalGitRepository, String userName, String passWord, String operateKey, String operateId,
			String operateType, AbstractFormPlugin plugin) {
		try {
			if ("commit".equals(operateKey)) {
				commit(bizAppId, gitUrl, gitRepository, gitBranch, gitRootpath, personalGitRepository, userName, passWord,
						operateId, operateType, plugin);
			} else if ("push".equals(operateKey)) {
				JSONArray fileArray = new JSONArray();
				if (beforePush(fileArray, gitUrl, personalGitRepository, gitBranch, gitRootpath, operateId, operateType, plugin,
						userName, passWord)) {
					push(bizAppId, gitUrl, gitRepository, gitBranch, gitRootpath, personalGitRepository,
							remote(gitUrl, gitRepository), userName, passWord, operateType, plugin, fileArray);
				}
			} else if (("update".equals(operateKey) || "revert".equals(operateKey)) && !"app".equals(operateType)
					&& !"cloud".equals(operateType)) {
				updateItem(bizAppId, gitUrl, gitRepository, gitBranch, gitRootpath, personalGitRepository, userName, passWord,
						"revert".equals(operateKey), operateId, operateType, plugin);
			} else if ("update".equals(operateKey) || "revert".equals(operateKey)) {
				update(bizAppId, gitUrl, gitRepository, gitBranch, gitRootpath, personalGitRepository, userName, passWord,
						"revert".equals(operateKey), plugin);
			} else {
				plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("不支持的Git操作：%s", "GitOperationUtil_5", PROJECT),
						operateKey));
			}
		} catch (GitAPIException | IOException | RuntimeException e) {
			plugin.getView().showErrorNotification(ResManager.loadKDString("Git操作失败：", "GitOperationUtil_6", PROJECT) + e.getMessage());
		}
	}

	/** Opens the choice of the app's metadata to commit; it calls back "callback_app_git_check_in". */
	public static void commitByApp(String bizAppId, String gitUrl, String gitRepository, String gitBranch, String gitRootpath,
			String sessionId, AbstractFormPlugin plugin, String username, String password) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_gitcheckin");
		parameter.setCaption(ResManager.loadKDString("Git提交选择", "GitOperationUtil_7", PROJECT));
		parameter.setCustomParam(BIZAPPID, bizAppId);
		parameter.setCustomParam("type", "app");
		parameter.setCustomParam("gitoperatekey", "commit");
		// gitmsg carries the session id that the login is kept under.
		parameter.setCustomParam("gitmsg", sessionId);
		parameter.setCustomParam(GITURL, gitUrl);
		parameter.setCustomParam(GITREPOSITORY, gitRepository);
		parameter.setCustomParam(GITBRANCH, gitBranch);
		parameter.setCustomParam(GITROOTPATH, gitRootpath);
		parameter.setCustomParam(USERNAME, username);
		parameter.setCustomParam(PASSWORD, password);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(plugin, "callback_app_git_check_in"));
		plugin.getView().showForm(parameter);
	}

	/**
	 * Fills fileArray ({path} each) with the files that the local commits not yet in the push target change; false,
	 * with a tip, when there are none.
	 */
	public static Boolean beforePush(JSONArray fileArray, String gitUrl, String personalGitRepository, String gitBranch,
			String gitRootpath, String id, String type, AbstractFormPlugin plugin, String userName, String passWord) {
		String bizAppId = appIdOf(id, type);
		JSONObject config = gitConfig(bizAppId);
		// The personal repository, when set, is the push target. Otherwise it is the project's
		// repository.
		String target = remote(gitUrl, StringUtils.isNotBlank(personalGitRepository) ? personalGitRepository
				: config == null ? null : config.getString(GITREPOSITORY));
		// Without a local clone nothing has been committed, so there is nothing to push.
		try (Git git = openClone(bizAppId)) {
			if (git == null) {
				plugin.getView().showTipNotification(ResManager.loadKDString("没有需要推送的提交。", "GitOperationUtil_8", PROJECT));
				return false;
			}
			Repository repository = git.getRepository();
			ObjectId head = repository.resolve("HEAD");
			ObjectId theirs = fetch(git, target, gitBranch, credentials(userName, passWord));
			// With no fetched head, or no common ancestor, the diff starts from an empty tree, so
			// every file in head counts as one to push.
			for (String path : changed(repository, theirs == null ? null : mergeBase(repository, head, theirs), head)) {
				fileArray.add(new JSONObject().fluentPut("path", path));
			}
		} catch (GitAPIException | IOException | RuntimeException e) {
			plugin.getView().showErrorNotification(ResManager.loadKDString("Git操作失败：", "GitOperationUtil_6", PROJECT) + e.getMessage());
			return false;
		}
		if (fileArray.isEmpty()) {
			plugin.getView().showTipNotification(ResManager.loadKDString("没有需要推送的提交。", "GitOperationUtil_8", PROJECT));
			return false;
		}
		return true;
	}

	/**
	 * Pushes the local commits to the branch of the personal repository, or of the project's when there is none. The
	 * push target's new commits are merged first; when they change any of the files pushed (fileArray), that is a
	 * conflict and the plug-in is asked to resolve it.
	 */
	public static void push(String bizAppId, String gitUrl, String gitRepository, String gitBranch, String gitRootpath,
			String personalGitRepository, String projectURL, String userName, String passWord, String type,
			AbstractFormPlugin plugin, JSONArray fileArray) {
		String target = remote(gitUrl, StringUtils.isNotBlank(personalGitRepository) ? personalGitRepository : gitRepository);
		CredentialsProvider credentials = credentials(userName, passWord);
		try (Git git = openClone(bizAppId)) {
			Repository repository = git.getRepository();
			ObjectId head = repository.resolve("HEAD");
			ObjectId theirs = fetch(git, target, gitBranch, credentials);
			// When the remote head is already contained in the local head, nothing is merged and
			// the push is a fast-forward.
			if (theirs != null && !merged(repository, theirs, head)) {
				// Any file changed by the other side since the merge base counts as a conflict if
				// this push also changes it, even when Git could merge the two edits on its own.
				Set<String> changedByThem = new HashSet<>(changed(repository, mergeBase(repository, head, theirs), theirs));
				JSONArray conflicts = new JSONArray();
				for (Object file : fileArray) {
					if (changedByThem.contains(((JSONObject) file).getString("path"))) {
						conflicts.add(file);
					}
				}
				// The merge is tried only when no pushed file overlaps. A merge that fails anyway
				// still goes to conflict resolution, with an empty list.
				if (!conflicts.isEmpty() || !merge(git, theirs, gitBranch, userName).getMergeStatus().isSuccessful()) {
					conflict("push", bizAppId, gitUrl, gitRepository, gitBranch, gitRootpath, personalGitRepository, projectURL,
							userName, passWord, conflicts, plugin);
					return;
				}
			}
			// The refspec is not forced, so a remote that moved since the fetch rejects the push
			// and its status is shown as an error.
			for (PushResult result : git.push().setRemote(target).setRefSpecs(new RefSpec("HEAD:refs/heads/" + gitBranch))
					.setCredentialsProvider(credentials).call()) {
				for (RemoteRefUpdate update : result.getRemoteUpdates()) {
					// UP_TO_DATE counts as success, so pushing when nothing is new is not an
					// error.
					if (update.getStatus() != RemoteRefUpdate.Status.OK && update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
						plugin.getView().showErrorNotification(ResManager.loadKDString("推送失败：", "GitOperationUtil_9", PROJECT)
								+ update.getStatus() + (update.getMessage() == null ? "" : " " + update.getMessage()));
						return;
					}
				}
			}
			plugin.getView().showSuccessNotification(ResManager.loadKDString("推送成功。", "GitOperationUtil_10", PROJECT));
		} catch (GitAPIException | IOException | RuntimeException e) {
			plugin.getView().showErrorNotification(ResManager.loadKDString("推送失败：", "GitOperationUtil_9", PROJECT) + e.getMessage());
		}
	}

	/**
	 * Removes the form's metadata files from the app's repository and pushes that (credentials: those the session keeps,
	 * or the page cache username and password when it keeps none).
	 */
	public static void delete(String operateKey, String formId, String type, AbstractFormPlugin plugin, String sessionId) {
		String bizAppId = appIdOf(formId, type);
		JSONObject config = gitConfig(bizAppId);
		String number = MetadataDao.getNumberById(formId);
		if (config == null || number == null) {
			plugin.getView().showTipNotification(ResManager.loadKDString("请先在Git管理中配置Git仓库。", "GitOperationUtil_4", PROJECT));
			return;
		}
		JSONObject user = gitCredentials(config.getString(GITURL), sessionId);
		String userName = user == null ? plugin.getPageCache().get(USERNAME) : user.getString(USERNAME);
		String passWord = user == null ? plugin.getPageCache().get(PASSWORD) : user.getString(PASSWORD);
		String gitUrl = config.getString(GITURL);
		// The removal is committed to a clone of the project repository. Pushing then goes to the
		// personal repository when one is set.
		try (Git git = clone(bizAppId, remote(gitUrl, config.getString(GITREPOSITORY)), config.getString(GITBRANCH),
				credentials(userName, passWord))) {
			String folder = path(config.getString(GITROOTPATH), METADATA);
			File[] files = new File(git.getRepository().getWorkTree(), folder).listFiles(
					(dir, name) -> name.equals(number + ".dym") || name.startsWith(number + ".") && name.endsWith(".dymx"));
			// When there are no files, nothing is committed or pushed, and no message is shown.
			if (files == null || files.length == 0) {
				return;
			}
			for (File file : files) {
				git.rm().addFilepattern(folder + "/" + file.getName()).call();
			}
			git.commit().setMessage(operateKey + " " + number).setAuthor(userName, "").setCommitter(userName, "").call();
		} catch (GitAPIException | IOException | RuntimeException e) {
			plugin.getView().showErrorNotification(ResManager.loadKDString("Git操作失败：", "GitOperationUtil_6", PROJECT) + e.getMessage());
			return;
		}
		JSONArray fileArray = new JSONArray();
		if (beforePush(fileArray, gitUrl, config.getString(PERSONALGITREPOSITORY), config.getString(GITBRANCH),
				config.getString(GITROOTPATH), formId, type, plugin, userName, passWord)) {
			push(bizAppId, gitUrl, config.getString(GITREPOSITORY), config.getString(GITBRANCH), config.getString(GITROOTPATH),
					config.getString(PERSONALGITREPOSITORY), remote(gitUrl, config.getString(GITREPOSITORY)), userName, passWord,
					type, plugin, fileArray);
		}
	}

	/** The app's Git setting ({giturl, gitrepository, gitbranch, gitrootpath, personalgitrepository}), or null. */
	public static JSONObject gitConfig(String bizAppId) {
		DynamicObject app = bizAppId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp");
		// Both the server URL and the project repository are needed. Without either, the app
		// counts as not configured.
		if (app == null || StringUtils.isBlank(app.getString(GITURL)) || StringUtils.isBlank(app.getString(GITREPOSITORY))) {
			return null;
		}
		JSONObject config = new JSONObject();
		config.put(GITURL, app.getString(GITURL));
		config.put(GITREPOSITORY, app.getString(GITREPOSITORY));
		// A blank branch means "master", and a blank root path means the repository's top folder.
		config.put(GITBRANCH, StringUtils.isBlank(app.getString(GITBRANCH)) ? "master" : app.getString(GITBRANCH));
		config.put(GITROOTPATH, StringUtils.isBlank(app.getString(GITROOTPATH)) ? "" : app.getString(GITROOTPATH));
		config.put(PERSONALGITREPOSITORY, StringUtils.isBlank(app.getString(PERSONALGITREPOSITORY)) ? "" : app.getString(PERSONALGITREPOSITORY));
		return config;
	}

	/** The {username, password} that the session keeps for the Git server (session attribute git_<session id>_<giturl>). */
	public static JSONObject gitCredentials(String gitUrl, String sessionId) {
		// Logins are kept per session and per Git server URL. Example: session s1 and server URL u
		// give the key git_s1_u.
		String login = StringUtils.isBlank(sessionId) ? null : SessionDAOFactory.getSessionDAO(sessionId).getAttribute("git_" + sessionId + "_" + gitUrl);
		JSONObject user = StringUtils.isBlank(login) ? null : JSONObject.parseObject(login);
		// A login without a user name counts as no login.
		return user == null || StringUtils.isBlank(user.getString(USERNAME)) ? null : user;
	}

	/** The Git login form for the app's repository, with the session id (gitmsg) to keep the login under. */
	public static FormShowParameter login(JSONObject config, String bizAppId, String sessionId, AbstractFormPlugin plugin,
			String callBack) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_gitlogin");
		parameter.setCaption(ResManager.loadKDString("登录Git", "GitOperationUtil_11", PROJECT));
		parameter.setCustomParam(BIZAPPID, bizAppId);
		parameter.setCustomParam("gitmsg", sessionId);
		for (String key : new String[]{GITURL, GITREPOSITORY, GITBRANCH, GITROOTPATH, PERSONALGITREPOSITORY}) {
			parameter.setCustomParam(key, config.getString(key));
		}
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(plugin, callBack));
		return parameter;
	}

	/** The app that an item of the type belongs to (a cloud: its base app). */
	static String appIdOf(String id, String type) {
		if ("app".equals(type)) {
			return id;
		}
		if ("cloud".equals(type)) {
			DynamicObject cloud = BusinessDataServiceHelper.loadSingle(id, "bos_devportal_bizcloud", "baseapp");
			return cloud == null ? null : cloud.getString("baseapp_id");
		}
		if ("script".equals(type)) {
			DynamicObject script = BusinessDataServiceHelper.loadSingleFromCache(id, "ide_pluginscript");
			return script == null ? null : script.getString(BIZAPPID);
		}
		// Any other type is a form, and its app is looked up by form id.
		return MetadataDao.getAppIdByFormId(id);
	}

	private static void commit(String bizAppId, String gitUrl, String gitRepository, String gitBranch, String gitRootpath,
			String personalGitRepository, String userName, String passWord, String id, String type, AbstractFormPlugin plugin)
			throws GitAPIException, IOException {
		try (Git git = clone(bizAppId, remote(gitUrl, gitRepository), gitBranch, credentials(userName, passWord))) {
			// The export root is the work tree plus the root path, and metadata lands in its
			// metadata folder.
			String root = new File(git.getRepository().getWorkTree(), path(gitRootpath, "")).getPath();
			String message = export(bizAppId, id, type, root, plugin.getPageCache());
			String folder = path(gitRootpath, METADATA);
			// Adding the folder stages new and changed files. Only added and changed files count
			// as something to commit.
			git.add().addFilepattern(folder).call();
			Status status = git.status().addPath(folder).call();
			List<String> files = new ArrayList<>(status.getAdded());
			files.addAll(status.getChanged());
			if (files.isEmpty()) {
				plugin.getView().showMessage(ResManager.loadKDString("内容没有变化,无需提交。", "GitOperationUtil_12", PROJECT));
				return;
			}
			// A blank annotation falls back to "commit <type> <id>".
			git.commit().setMessage(StringUtils.isBlank(message) ? "commit " + type + " " + id : message)
					.setAuthor(userName, "").setCommitter(userName, "").call();
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("bos_devp_gitcommit");
			parameter.setCaption(ResManager.loadKDString("提交成功，是否推送到远程仓库？", "GitOperationUtil_13", PROJECT));
			parameter.setCustomParam("result", "success");
			parameter.setCustomParam("files", files);
			parameter.setCustomParam(BIZAPPID, bizAppId);
			parameter.setCustomParam("id", id);
			parameter.setCustomParam("type", type);
			parameter.setCustomParam(GITURL, gitUrl);
			parameter.setCustomParam(GITREPOSITORY, gitRepository);
			parameter.setCustomParam(PERSONALGITREPOSITORY, personalGitRepository);
			parameter.setCustomParam(GITBRANCH, gitBranch);
			parameter.setCustomParam(GITROOTPATH, gitRootpath);
			parameter.setCustomParam("projecturl", remote(gitUrl, gitRepository));
			parameter.setCustomParam(USERNAME, userName);
			parameter.setCustomParam(PASSWORD, passWord);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCloseCallBack(new CloseCallBack(plugin, "gitcommitcallback"));
			plugin.getView().showForm(parameter);
		}
	}

	/** Exports the item's metadata under root; returns the commit message that the app's selection gives, if any. */
	private static String export(String bizAppId, String id, String type, String root, IPageCache pageCache) {
		if ("cloud".equals(type)) {
			DevportalUtil.expCloudMetadata(id, root, "CHECKIN_CLOUD");
		} else if ("script".equals(type)) {
			DevportalUtil.expScriptMeta(id, root);
		} else if (!"app".equals(type)) {
			DevportalUtil.expFormMetadata(id, root, DevportalUtil.CHECKIN_PAGE);
		} else {
			// The selection is read once and removed, so a later commit cannot reuse it. Without a
			// selection the whole app is exported.
			JSONObject params = JSON.parseObject(pageCache.get("commitParams"));
			pageCache.remove("commitParams");
			if (params == null) {
				DevportalUtil.expAppMetadata(bizAppId, root, DevportalUtil.CHECKIN_APP);
				return null;
			}
			SVNManageUtil.exportChosen(bizAppId, root, params.getBooleanValue("checkinappflag"),
					JSON.parseArray(params.getString("pageids"), String.class), JSON.parseObject(params.getString("pageUnits")),
					JSON.parseArray(params.getString("scriptids"), String.class));
			return params.getString("annotation");
		}
		return null;
	}

	/**
	 * Brings the remote's commits into the local clone (revert: drops the local ones instead), then restores the
	 * app's function groups and menus from its metadata file there.
	 */
	private static void update(String bizAppId, String gitUrl, String gitRepository, String gitBranch, String gitRootpath,
			String personalGitRepository, String userName, String passWord, boolean revert, AbstractFormPlugin plugin)
			throws GitAPIException, IOException {
		String remote = remote(gitUrl, gitRepository);
		CredentialsProvider credentials = credentials(userName, passWord);
		try (Git git = clone(bizAppId, remote, gitBranch, credentials)) {
			Repository repository = git.getRepository();
			ObjectId head = repository.resolve("HEAD");
			ObjectId theirs = fetch(git, remote, gitBranch, credentials);
			if (theirs != null && revert) {
				// A hard reset to the remote head drops local commits and any uncommitted work
				// tree changes. When the remote has no branch, nothing is reset and the app is
				// restored from the local clone's file.
				git.reset().setMode(ResetCommand.ResetType.HARD).setRef(theirs.name()).call();
			} else if (theirs != null && !merged(repository, theirs, head)) {
				JSONArray conflicts = conflicts(repository, head, theirs);
				// Conflicts are checked before merging, and merge stays null when there are any.
				// That null is what routes to conflict resolution.
				MergeResult merge = conflicts.isEmpty() ? merge(git, theirs, gitBranch, userName) : null;
				if (merge == null || !merge.getMergeStatus().isSuccessful()) {
					conflict("update", bizAppId, gitUrl, gitRepository, gitBranch, gitRootpath, personalGitRepository, remote,
							userName, passWord, conflicts, plugin);
					return;
				}
			}
			AppMetadata app = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
			// The app's file is <app number>.appx in <root>/metadata. When it is missing, no
			// restore happens and success is still reported.
			File file = new File(new File(repository.getWorkTree(), path(gitRootpath, METADATA)), app.getNumber() + ".appx");
			if (file.isFile()) {
				Map<String, Object> result = SvnOperationUtil.restoreApp(app, Files.readString(file.toPath(), StandardCharsets.UTF_8));
				// restoreApp reports failure through its map ("success", "message"), not by
				// throwing.
				if (!Boolean.TRUE.equals(result.get("success"))) {
					plugin.getView().showErrorNotification(String.valueOf(result.get("message")));
					return;
				}
			}
			plugin.getView().showSuccessNotification(revert ? ResManager.loadKDString("已还原为远程仓库的版本。", "GitOperationUtil_14", PROJECT)
					: ResManager.loadKDString("更新成功。", "GitOperationUtil_15", PROJECT));
		}
	}

	/** Merges theirs into the clone's head; a merge commit is made as the user, like the other commits here. */
	private static MergeResult merge(Git git, ObjectId theirs, String gitBranch, String userName) throws GitAPIException {
		// With setCommit(false), a real merge ends as MERGED_NOT_COMMITTED, so the merge commit
		// can carry the user's name. A fast-forward creates no commit, and a conflicting merge is
		// not successful.
		MergeResult merge = git.merge().include(theirs).setCommit(false).call();
		if (merge.getMergeStatus() == MergeResult.MergeStatus.MERGED_NOT_COMMITTED) {
			git.commit().setMessage("Merge " + gitBranch).setAuthor(userName, "").setCommitter(userName, "").call();
		}
		return merge;
	}

	/** Keeps what the resolve form needs in the page cache and asks the plug-in whether to resolve the conflict. */
	private static void conflict(String operateKey, String bizAppId, String gitUrl, String gitRepository, String gitBranch,
			String gitRootpath, String personalGitRepository, String projectURL, String userName, String passWord,
			JSONArray files, AbstractFormPlugin plugin) {
		IPageCache cache = plugin.getPageCache();
		cache.put("gitoperatekey", operateKey);
		cache.put("projecturl", projectURL);
		cache.put(GITURL, gitUrl);
		cache.put(GITREPOSITORY, gitRepository);
		cache.put(GITBRANCH, gitBranch);
		cache.put(GITROOTPATH, gitRootpath);
		cache.put(BIZAPPID, bizAppId);
		cache.put(PERSONALGITREPOSITORY, personalGitRepository);
		cache.put("arr", files.toJSONString());
		cache.put(USERNAME, userName);
		cache.put(PASSWORD, passWord);
		// The answer goes to the handler of the form that called: the app list handles it as "confirmCallBack", the
		// page list as "gitConflictCallBack".
		String callBackId = plugin instanceof BizAppListPlugin ? "confirmCallBack" : "gitConflictCallBack";
		plugin.getView().showConfirm(ResManager.loadKDString("远程仓库中有他人对同一文件的修改，是否解决冲突？", "GitOperationUtil_16", PROJECT),
				MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId));
	}

	/** The user's local clone of the app's repository: a clone of another repository (or none) is made anew. */
	private static Git clone(String bizAppId, String remote, String branch, CredentialsProvider credentials)
			throws GitAPIException, IOException {
		Git git = openClone(bizAppId);
		// The URLs are compared as plain strings. Any other origin, such as a changed repository
		// setting, makes a fresh clone.
		if (git != null && remote.equals(git.getRepository().getConfig().getString("remote", "origin", "url"))) {
			return git;
		}
		if (git != null) {
			git.close();
		}
		File dir = cloneDir(bizAppId);
		// The old directory is removed with all its unpushed local commits before cloning again.
		AppUtils.deleteKd(dir);
		return Git.cloneRepository().setURI(remote).setDirectory(dir).setBranch(branch).setCredentialsProvider(credentials).call();
	}

	private static Git openClone(String bizAppId) throws IOException {
		File dir = cloneDir(bizAppId);
		return new File(dir, ".git").isDirectory() ? Git.open(dir) : null;
	}

	private static File cloneDir(String bizAppId) {
		DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp");
		// There is one clone per user name and app number. Push and beforePush open this same
		// clone but push to an explicit URL, which may be the personal repository rather than
		// origin.
		return new File(DevportalUtil.USER_HOME, String.join(File.separator, METADATA, "git",
				RequestContext.get().getUserName(), app.getString("number")));
	}

	/** Fetches the branch of the remote; its head, or null when the remote has no such branch. */
	private static ObjectId fetch(Git git, String remote, String branch, CredentialsProvider credentials) throws GitAPIException {
		// The "+" forces the tracking ref under refs/remotes/fetched to move even when the remote
		// branch was rewritten. The result is the head the remote advertised during this fetch,
		// not a local ref, so it is null only when the remote has no such branch.
		Ref head = git.fetch().setRemote(remote).setRefSpecs(new RefSpec("+refs/heads/" + branch + ":refs/remotes/fetched/" + branch))
				.setCredentialsProvider(credentials).call().getAdvertisedRef("refs/heads/" + branch);
		return head == null ? null : head.getObjectId();
	}

	/** Whether commit a is contained in commit b. */
	private static boolean merged(Repository repository, ObjectId a, ObjectId b) throws IOException {
		try (RevWalk walk = new RevWalk(repository)) {
			// This is true when a is reachable from b, that is, when b already contains a.
			return walk.isMergedInto(walk.parseCommit(a), walk.parseCommit(b));
		}
	}

	private static ObjectId mergeBase(Repository repository, ObjectId a, ObjectId b) throws IOException {
		try (RevWalk walk = new RevWalk(repository)) {
			walk.setRevFilter(RevFilter.MERGE_BASE);
			walk.markStart(walk.parseCommit(a));
			walk.markStart(walk.parseCommit(b));
			RevCommit base = walk.next();
			return base == null ? null : base.getId();
		}
	}

	/** The files, as {path}, that both head and theirs changed since their merge base and that still differ between them. */
	private static JSONArray conflicts(Repository repository, ObjectId head, ObjectId theirs) throws IOException {
		ObjectId base = mergeBase(repository, head, theirs);
		Set<String> changedByThem = new HashSet<>(changed(repository, base, theirs));
		// Files whose content is now equal on both sides are dropped. Example: both sides made the
		// same edit to a file, or a revert has just taken the remote's version.
		changedByThem.retainAll(changed(repository, head, theirs));
		JSONArray conflicts = new JSONArray();
		for (String path : changed(repository, base, head)) {
			if (changedByThem.contains(path)) {
				conflicts.add(new JSONObject().fluentPut("path", path));
			}
		}
		return conflicts;
	}

	/** The paths that the commits after from (null: all) up to to change. */
	private static List<String> changed(Repository repository, ObjectId from, ObjectId to) throws IOException {
		List<String> paths = new ArrayList<>();
		try (DiffFormatter diff = new DiffFormatter(DisabledOutputStream.INSTANCE)) {
			diff.setRepository(repository);
			for (DiffEntry entry : diff.scan(from, to)) {
				// For a deleted file the new path is /dev/null, so the old path is used.
				paths.add(entry.getChangeType() == DiffEntry.ChangeType.DELETE ? entry.getOldPath() : entry.getNewPath());
			}
		}
		return paths;
	}

	private static String remote(String gitUrl, String repository) {
		// This joins the server URL and repository with exactly one slash. Example: "a/" or "a"
		// with "b.git" both give "a/b.git".
		return gitUrl.endsWith("/") ? gitUrl + repository : gitUrl + "/" + repository;
	}

	private static String path(String rootPath, String name) {
		// Backslashes become slashes and outer slashes are trimmed. Example: "\apps\x\" with
		// "metadata" gives "apps/x/metadata", a blank root gives "metadata", and an empty name
		// gives the root alone.
		String root = StringUtils.isBlank(rootPath) ? "" : rootPath.replace('\\', '/').replaceAll("^/+|/+$", "");
		return root.isEmpty() ? name : name.isEmpty() ? root : root + "/" + name;
	}

	private static CredentialsProvider credentials(String userName, String passWord) {
		String plain = AppUtils.plainPassword(passWord);
		// A null user name or password becomes an empty string, so the provider is always built.
		return new UsernamePasswordCredentialsProvider(userName == null ? "" : userName, plain == null ? "" : plain);
	}

	/**
	 * Update or revert of one page or script (type "script"): an update brings the remote's commits into the local clone
	 * (as for an app) and restores the item from its file there; when the item has changes not yet committed, the user
	 * first chooses to commit or revert them ("gitupdatecallback"). A revert takes the remote's version of the item's
	 * files (committed in the clone), then brings the remote's commits in as an update does, and restores the item.
	 */
	private static void updateItem(String bizAppId, String gitUrl, String gitRepository, String gitBranch, String gitRootpath,
			String personalGitRepository, String userName, String passWord, boolean revert, String id, String type,
			AbstractFormPlugin plugin) throws GitAPIException, IOException {
		boolean script = "script".equals(type);
		List<String> names = SvnOperationUtil.itemFiles(id, script);
		String folder = path(gitRootpath, METADATA);
		String remote = remote(gitUrl, gitRepository);
		CredentialsProvider credentials = credentials(userName, passWord);
		try (Git git = clone(bizAppId, remote, gitBranch, credentials)) {
			Repository repository = git.getRepository();
			// A revert skips this check because it overwrites the item's files anyway.
			if (!revert && !uncommitted(git, id, type, gitRootpath, folder, names).isEmpty()) {
				// The credentials are kept so that the return from the update form can run again
				// without a login, since beforeGitOperate reads them from the page cache.
				plugin.getPageCache().put(USERNAME, userName);
				plugin.getPageCache().put(PASSWORD, passWord);
				FormShowParameter parameter = new FormShowParameter();
				parameter.setFormId("bos_devp_gitupdate");
				parameter.setCaption(ResManager.loadKDString("该资源有未提交的修改，请先提交或还原。", "GitOperationUtil_17", PROJECT));
				parameter.setCustomParam("gitoperateid", id);
				parameter.setCustomParam("gitoperatetype", type);
				parameter.setCustomParam("files", names);
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				parameter.setCloseCallBack(new CloseCallBack(plugin, "gitupdatecallback"));
				plugin.getView().showForm(parameter);
				return;
			}
			ObjectId theirs = fetch(git, remote, gitBranch, credentials);
			if (theirs != null && revert) {
				RevTree tree;
				try (RevWalk revWalk = new RevWalk(repository)) {
					tree = revWalk.parseCommit(theirs).getTree();
				}
				for (String name : names) {
					String file = folder + "/" + name;
					// A null walk means the file is absent from the remote's tree, so the local
					// copy is removed instead.
					try (TreeWalk walk = TreeWalk.forPath(repository, file, tree)) {
						if (walk != null) {
							git.checkout().setStartPoint(theirs.name()).addPath(file).call();
						} else if (new File(repository.getWorkTree(), file).isFile()) {
							git.rm().addFilepattern(file).call();
						}
					}
				}
				Status status = git.status().addPath(folder).call();
				// The revert commit is made only when the checkout or removal actually changed
				// something. Its message names the item's first file.
				if (!status.getAdded().isEmpty() || !status.getChanged().isEmpty() || !status.getRemoved().isEmpty()) {
					git.commit().setMessage("revert " + names.get(0)).setAuthor(userName, "").setCommitter(userName, "").call();
				}
			}
			// Head is read after any revert commit, so that commit is part of the conflict check.
			// Because the reverted files then equal theirs, they never count as conflicts.
			ObjectId head = repository.resolve("HEAD");
			if (theirs != null && !merged(repository, theirs, head)) {
				JSONArray conflicts = conflicts(repository, head, theirs);
				MergeResult merge = conflicts.isEmpty() ? merge(git, theirs, gitBranch, userName) : null;
				if (merge == null || !merge.getMergeStatus().isSuccessful()) {
					conflict("update", bizAppId, gitUrl, gitRepository, gitBranch, gitRootpath, personalGitRepository, remote,
							userName, passWord, conflicts, plugin);
					return;
				}
			}
			// The first file name is taken as the item's main file, and it is what gets restored.
			// An empty list means there is nothing to restore.
			File mainFile = names.isEmpty() ? null : new File(new File(repository.getWorkTree(), folder), names.get(0));
			if (mainFile == null || !mainFile.isFile()) {
				plugin.getView().showTipNotification(ResManager.loadKDString("仓库中没有该资源的元数据。", "GitOperationUtil_18", PROJECT));
				return;
			}
			SvnOperationUtil.restoreItem(id, script, Files.readString(mainFile.toPath(), StandardCharsets.UTF_8));
			plugin.getView().showSuccessNotification(revert ? ResManager.loadKDString("已还原为远程仓库的版本。", "GitOperationUtil_14", PROJECT)
					: ResManager.loadKDString("更新成功。", "GitOperationUtil_15", PROJECT));
		}
	}

	/**
	 * The item's files whose current metadata differs from the clone's last commit: the item is exported into the
	 * clone's work tree to compare, and the work tree is put back.
	 */
	private static List<String> uncommitted(Git git, String id, String type, String gitRootpath, String folder, List<String> names)
			throws GitAPIException {
		File root = new File(git.getRepository().getWorkTree(), path(gitRootpath, ""));
		// The type here is never app or cloud, because gitOperate sends those to update. So the
		// null page cache is never read.
		export(null, id, type, root.getPath(), null);
		Status status = git.status().addPath(folder).call();
		List<String> changed = new ArrayList<>();
		for (String name : names) {
			String file = folder + "/" + name;
			// A modified file is restored from the last commit and a new untracked one is deleted,
			// so that the comparison leaves the work tree as it was.
			if (status.getModified().contains(file)) {
				changed.add(file);
				git.checkout().addPath(file).call();
			} else if (status.getUntracked().contains(file)) {
				changed.add(file);
				new File(git.getRepository().getWorkTree(), file).delete();
			}
		}
		return changed;
	}
}
