package kd.bos.devportal.git;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.form.plugin.AbstractFormPlugin;

/** Git check-in of an app from the app list. */
public class GitUtil {
	/**
	 * Only static helpers; never instantiated.
	 */
	private GitUtil() {
	}

	/**
	 * Commit of an app (arg: bizappid, gitmsg = the session id): with the credentials that the session keeps for the
	 * app's Git server it goes on to the choice of what to commit, else to the Git login ("callback_app_git_login").
	 */
	public static void checkInApp(JSONObject arg, AbstractFormPlugin plugin) {
		String bizAppId = arg.getString("bizappid");
		JSONObject config = GitOperationUtil.gitConfig(bizAppId);
		// An app without a Git configuration stops here with a tip; no login is shown.
		if (config == null) {
			plugin.getView().showTipNotification(ResManager.loadKDString("请先在Git管理中配置Git仓库。", "GitUtil_0", "bos-devportal-business"));
			return;
		}
		// A missing, "undefined" or "null" id becomes a new UUID, which is then passed on to both
		// the login and the commit.
		String sessionId = AppUtils.sessionId(arg.getString("gitmsg"));
		// Credentials are looked up by the Git server URL together with the session id.
		JSONObject user = GitOperationUtil.gitCredentials(config.getString("giturl"), sessionId);
		if (user == null) {
			plugin.getView().showForm(GitOperationUtil.login(config, bizAppId, sessionId, plugin, "callback_app_git_login"));
		} else {
			GitOperationUtil.commitByApp(bizAppId, config.getString("giturl"), config.getString("gitrepository"),
					config.getString("gitbranch"), config.getString("gitrootpath"), sessionId, plugin,
					user.getString("username"), user.getString("password"));
		}
	}
}
