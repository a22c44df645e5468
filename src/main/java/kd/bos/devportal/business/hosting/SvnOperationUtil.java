package kd.bos.devportal.business.hosting;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.hosting.SVNUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.session.SessionDAOFactory;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * SVN operations started from the developer portal's lists: the confirm before an operation, the login when the
 * session keeps no credentials, and the operation itself ("svnrevert" of an app: its function groups and menus are
 * restored from the app's metadata file in the repository).
 */
public class SvnOperationUtil {
	private static final String PROJECT = "bos-devportal-business";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";

	private SvnOperationUtil() {
	}

	/** Asks the user to confirm the operation; the answer comes back as "svnOperateCallBack" with page cache "svninfo". */
	public static void svnConfirmOperate(String id, String type, String operateKey, String sessionId, AbstractFormPlugin plugin) {
		JSONObject svnInfo = new JSONObject();
		svnInfo.put("svnoperateid", id);
		svnInfo.put("svnoperatetype", type);
		svnInfo.put("svnoperatekey", operateKey);
		svnInfo.put("svnoperatesessionid", sessionId);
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
		String login = StringUtils.isBlank(sessionId) ? null
				: SessionDAOFactory.getSessionDAO(sessionId).getAttribute(AppUtils.getSessionKey(svnPath, sessionId));
		JSONObject user = StringUtils.isBlank(login) ? new JSONObject() : JSONObject.parseObject(login);
		if (StringUtils.isBlank(user.getString(USERNAME))) {
			user.put(USERNAME, plugin.getPageCache().get(USERNAME));
			user.put(PASSWORD, plugin.getPageCache().get(PASSWORD));
		}
		if (StringUtils.isBlank(user.getString(USERNAME))) {
			plugin.getPageCache().put("svnmsg", sessionId);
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
		} else {
			plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("不支持的SVN操作：%s", "SvnOperationUtil_3", PROJECT),
					operateKey + " " + type));
		}
	}

	/** Restores the app's function groups and menus from <svnpath>/metadata/<number>.appx at HEAD. */
	private static void revertApp(String bizAppId, String svnPath, JSONObject user, AbstractFormPlugin plugin) {
		AppMetadata app = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		JSONObject svnMsg = new JSONObject();
		svnMsg.put("svnpath", svnPath);
		svnMsg.put(USERNAME, user.getString(USERNAME));
		svnMsg.put(PASSWORD, user.getString(PASSWORD));
		SVNRepository repository = (SVNRepository) SVNUtil.getRepositoryAndCommitClient(svnMsg).get("repository");
		String file = "metadata/" + app.getNumber() + ".appx";
		try {
			if (repository.checkPath(file, -1) != SVNNodeKind.FILE) {
				plugin.getView().showTipNotification(ResManager.loadKDString("SVN上没有该应用的元数据。", "SvnOperationUtil_4", PROJECT));
				return;
			}
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			repository.getFile(file, -1, null, content);
			AppMetadata saved = JSON.parseObject(content.toString(StandardCharsets.UTF_8), AppMetadata.class);
			app.setAppFunctionPackets(saved.getAppFunctionPackets());
			app.setAppMenus(saved.getAppMenus());
			Map<String, Object> result = AppMetaServiceHelper.save(app);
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
}
