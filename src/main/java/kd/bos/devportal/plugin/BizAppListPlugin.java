/*
 * Drives a page that lists business clouds and their apps. Clicks from the custom list control
 * reach itemClick, which checks environment, ownership and permissions, then either opens a form
 * (modal, tab or new window) or answers the client directly through IClientViewProxy actions. Most
 * forms are opened with a close-callback id; closedCallBack routes each returned result to a
 * matching handler, and confirmCallBack does the same for Yes/No prompts. Values that must survive
 * from opening a dialog to its callback (app and cloud ids, numbers, SVN or Git credentials,
 * session ids) sit in the page cache under fixed keys, which the callback reads and usually
 * removes. Refreshed lists go back to the client as ASYNC_LIST or ASYNC_CLOUD_LIST actions.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.devportal.business.hosting.SvnOperationUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.git.GitUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.SVNManageUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.list.BizCustomList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitTestServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.GitOperateUtil;
import kd.bos.servicehelper.util.GitPermissionUtil;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;

/**
 * Implements IConfirmCallBack so that message boxes opened with a ConfirmCallBackListener come
 * back to confirmCallBack. It is also registered as the custom list listener, which is how
 * itemClick receives clicks.
 */
public class BizAppListPlugin extends AbstractFormPlugin implements IConfirmCallBack {
   private static Log log = LogFactory.getLog(BizAppListPlugin.class);
   private static final String CLOUD = "cloud";
   private static final String SVNSESSIONID = "svnsessionid";
   private static final String APP_TYPE = "APP_TYPE";
   private static final String EXTEND_APP_TYPE = "EXTEND_APP";
   private static final String FORMNAME = "BOS_DEVPORTAL_BIZPAGELIST";
   private static final String EXTFORMNAME = "BOS_DEVP_DEVPMANAGER";
   private static final String SUCCESS = "success";
   private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
   /**
    * Root folder that the SVN check-in appends the app number to. For example, a user home of
    * /home/dev on a system with "/" as separator and an app number "demo" give
    * /home/dev/metadata/demo. The value is fixed when the class loads.
    */
   private static final String LOCALPATH = System.getProperty("user.home") + File.separator + "metadata" + File.separator;
   private static final String KEY_BIZCLOUDID = "bizcloudid";
   private static final String OP_KEY_CLEANAPPCACHE = "cleanappcache";
   private static final String SVNAUTHCALLBACK = "svnAuthCallBack";
   private static final String BIZAPPID = "bizappid";
   private static final String JSESSIONID = "jsessionid";
   private static final String BOS_DEVP_SVNLOGIN = "bos_devp_svnlogin";
   private static final String GITOPERATEID = "gitoperateid";
   private static final String GITOPERATETYPE = "gitoperatetype";
   private static final String GITOPERATEKEY = "gitoperatekey";
   private static final String APPWINDOWCLOSE = "appWindowClose";
   private static final String REFRESHAPPLISTCALLBACK = "refreshapplistcallback";
   private static final String SYNCHRNOIZEDSVNLOGINCALLBACK = "synchrnoizedsvnlogincallback";
   private static final String GITMANAGECLOSECALLBACK = "gitmanageclosecallback";
   private static final String SOURCESELECTCALLBACK = "sourceselectcallback";
   private static final String GITURL = "giturl";
   private static final String PERSONALGITREPOSITORY = "personalgitrepository";
   private static final String USERNAME = "username";
   private static final String P = "password";
   private static final String GITREPOSITORY = "gitrepository";
   private static final String PROJECTURL = "projecturl";
   private static final String BIZAPPNUMBER = "bizappnumber";
   private static final String SVNMSG = "svnmsg";
   private static final String BOS_DEVP_GITMANAGE = "bos_devp_gitmanage";
   private static final String SAVE_JSESSION_ID = "SAVE_JSESSION_ID";
   private static final String SVNPATH = "svnpath";
   private static final String ISCHECKED = "ischecked";
   private static final String INSTALLMSG = "installmsg";
   private static final String PAGEID = "pageId";
   private static final String INDEX = "index";
   private static final String APPDATA = "appdata";
   private static final String ASYNC_LIST = "ASYNC_LIST";
   private static final String ANNOTATION = "annotation";
   private static final String CHECKINAPPFLAG = "checkinappflag";
   private static final String PAGEIDS = "pageids";
   private static final String SCRIPTIDS = "scriptids";
   private static final String KEY_ERROR = "ERROR";
   private static final String COMMIT = "commit";
   private static final String GITMSG = "gitmsg";
   private static final String ADDNEW = "ADDNEW";
   private static final String APPID = "appid";
   private static final String SYNCHRONIZED_APP = "synchronized_app";
   private static final String SVNOPERATEKEY = "svnoperatekey";
   private static final String BIZAPPNAME = "bizappname";
   private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";
   private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
   private static final String BOS_DEVPORTAL_BIZAPPLIST = "bos_devportal_bizapplist";
   private static final String BIZCLOUDNUMBER = "bizcloudnumber";
   private static final String BOS_DEVPORTAL_SHORTCUT = "bos_devportal_shortcut";
   private static final String ISCOLLECTED = "isCollected";
   /**
    * Operation keys that itemClick refuses in a production environment, because they change
    * metadata or source control. One exception is "extendapp", which opens a guide form instead of
    * an error. The list is filled once in the static block and only read after that.
    */
   private static List<String> editOp = new ArrayList<>(10);

   static {
      editOp.add("addnewapp");
      editOp.add("modifyapp");
      editOp.add("deleteapp");
      editOp.add("importapp");
      editOp.add("checkinapp");
      editOp.add("extendapp");
      editOp.add("addnewcloud");
      editOp.add("modifycloud");
      editOp.add("deletecloud");
      editOp.add("checkincloud");
      editOp.add("gitoperate");
      editOp.add("codemanage");
   }

   @Override
   public void registerListener(EventObject e) {
      // The cast expects the "bizcustomlistap" control to be a BizCustomList. Registering this
      // plugin as its listener is what routes list clicks into itemClick, so this has to run
      // before any click can be handled.
      BizCustomList appList = (BizCustomList)this.getView().getControl("bizcustomlistap");
      appList.addCustomListListener(this);
   }

   @Override
   public void afterCreateNewData(EventObject e) {
      // The user id from the request context is parsed as a long, so a non-numeric id throws
      // NumberFormatException here.
      long userId = Long.parseLong(RequestContext.get().getUserId());
      // The first time a user opens this list, a modal guide form is shown. It receives the scene
      // name and this page's id as "dompageid", so the guide can refer back to the page that
      // opened it.
      Boolean isFirstLogin = DevportalUtil.isFirstLogin(userId, "bos_devportal_bizapplist");
      if (isFirstLogin) {
         FormShowParameter parameter = new FormShowParameter();
         parameter.setFormId("bos_devp_useguide");
         parameter.setCustomParam("scene", "bos_devportal_bizapplist");
         parameter.setCustomParam("dompageid", this.getView().getPageId());
         parameter.getOpenStyle().setShowType(ShowType.Modal);
         this.getView().showForm(parameter);
      }

   }

   @Override
   public void confirmCallBack(MessageBoxClosedEvent e) {
      // Dispatches on the callback id. Most branches act only on a Yes answer. The
      // "svnAuthCallBack" and "confirmCallBack" branches are entered on any answer, because their
      // handlers have to clean up or report on No as well.
      super.confirmCallBack(e);
      if ("cloudDeleteCallBack".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
         // deleteCloudConfirm cached the id before showing the prompt. It is removed before the
         // delete runs, so a later prompt cannot pick up a stale id.
         String bizCloudId = this.getPageCache().get("bizcloudid");
         this.getPageCache().remove("bizcloudid");
         this.deleteCloud(bizCloudId);
      } else if ("cleanappcache".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
         // Reached only after the prompt shown by cleanAppCache is answered Yes. It clears the
         // metadata cache of every app, not just the selected one.
         MetadataDao.cleanAllAppMetadataCache();
      } else if ("svnAuthCallBack".equals(e.getCallBackId())) {
         this.handleSvnAuthConfirmCallBack(e);
      } else if ("svnUpdateCallBack".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
         this.handleSvnUpdateConfirmCallBack();
      } else if ("gitOperateCallBack".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
         this.handleGitOperateConfirmCallBack();
      } else if ("confirmCallBack".equals(e.getCallBackId())) {
         this.handleGitConflictConfirmCallBack(e);
      }

   }

   /**
    * Runs after the user picks "appmeta" in the source-select dialog and confirms the revert. The
    * app id and session id were cached by updateAppWithSVN. Both are removed before
    * beforeSvnOperate is called with "svnrevert" at app scope, so the cache does not keep them
    * once the operation starts.
    */
   private void handleSvnUpdateConfirmCallBack() {
      String bizAppId = this.getPageCache().get("bizappid");
      String sessionId = this.getPageCache().get("jsessionid");
      this.getPageCache().remove("bizappid");
      this.getPageCache().remove("jsessionid");
      SvnOperationUtil.beforeSvnOperate("svnrevert", bizAppId, "app", sessionId, false, this);
   }

   /**
    * Reached after an SVN check-in fails with an authentication-type error. On Yes, the SVN login
    * form is reopened for the same app. bizappid stays cached because handleSvnLoginCallback reads
    * it again when that form closes. On No, bizappid is removed so that the abandoned check-in
    * leaves nothing behind.
    */
   private void handleSvnAuthConfirmCallBack(MessageBoxClosedEvent e) {
      if (MessageBoxResult.Yes.equals(e.getResult())) {
         String bizAppId = this.getPageCache().get("bizappid");
         FormShowParameter parameter = new FormShowParameter();
         parameter.setFormId("bos_devp_svnlogin");
         parameter.setCaption(ResManager.loadKDString("登录SVN", "BizAppListPlugin_3", "bos-devportal-plugin", new Object[0]));
         parameter.setCustomParam("bizappid", bizAppId);
         parameter.getOpenStyle().setShowType(ShowType.Modal);
         CloseCallBack callBack = new CloseCallBack(this, "svnlogincallback");
         parameter.setCloseCallBack(callBack);
         this.getView().showForm(parameter);
      } else {
         this.getPageCache().remove("bizappid");
      }

   }

   /**
    * The pending Git operation is read back as one JSON object from the "gitinfo" page-cache
    * entry: its target id, type, operate key and session id. The entry is removed before
    * beforeGitOperate runs with those four values.
    */
   private void handleGitOperateConfirmCallBack() {
      JSONObject gitInfo = JSONObject.parseObject(this.getPageCache().get("gitinfo"));
      String id = gitInfo.getString("gitoperateid");
      String type = gitInfo.getString("gitoperatetype");
      String operateKey = gitInfo.getString("gitoperatekey");
      String sessionId = gitInfo.getString("gitoperatesessionid");
      this.getPageCache().remove("gitinfo");
      GitOperationUtil.beforeGitOperate(operateKey, id, type, sessionId, this);
   }

   /**
    * On Yes, the Git connection details held in the page cache are copied into custom params of
    * the modal conflict-resolution form, and its result comes back through "gitpushcallback". The
    * cache entries are removed only after showForm, because the form reads its params from the
    * show parameter rather than from this cache.
    */
   private void handleGitConflictConfirmCallBack(MessageBoxClosedEvent e) {
      if (MessageBoxResult.Yes.equals(e.getResult())) {
         String projectURL = this.getPageCache().get("projecturl");
         String gitUrl = this.getPageCache().get("giturl");
         String gitRepository = this.getPageCache().get("gitrepository");
         String gitbranch = this.getPageCache().get("gitbranch");
         String gitrootpath = this.getPageCache().get("gitrootpath");
         String bizAppId = this.getPageCache().get("bizappid");
         String personalGitRepository = this.getPageCache().get("personalgitrepository");
         String arr = this.getPageCache().get("arr");
         String userName = this.getPageCache().get("username");
         String passWord = this.getPageCache().get("password");
         FormShowParameter parameter = new FormShowParameter();
         parameter.getOpenStyle().setShowType(ShowType.Modal);
         parameter.setFormId("bos_devp_gitresolve");
         parameter.setCloseCallBack(new CloseCallBack(this, "gitpushcallback"));
         parameter.setCustomParam("giturl", gitUrl);
         parameter.setCustomParam("gitrepository", gitRepository);
         parameter.setCustomParam("gitbranch", gitbranch);
         parameter.setCustomParam("gitrootpath", gitrootpath);
         parameter.setCustomParam("bizappid", bizAppId);
         parameter.setCustomParam("personalgitrepository", personalGitRepository);
         parameter.setCustomParam("projecturl", projectURL);
         parameter.setCustomParam("filearr", arr);
         parameter.setCustomParam("username", userName);
         parameter.setCustomParam("password", passWord);
         this.getView().showForm(parameter);
         this.getPageCache().remove("projecturl");
         this.getPageCache().remove("giturl");
         this.getPageCache().remove("gitrepository");
         this.getPageCache().remove("personalgitrepository");
         this.getPageCache().remove("arr");
         this.getPageCache().remove("username");
         this.getPageCache().remove("password");
      } else {
         String errorMsg = null;
         String operateKey = this.getPageCache().get("gitoperatekey");
         switch(operateKey) {
         case "commit":
            errorMsg = ResManager.loadKDString("提交失败", "BizAppListPlugin_77", "bos-devportal-plugin", new Object[0]);
            break;
         case "push":
            errorMsg = ResManager.loadKDString("推送失败", "BizAppListPlugin_78", "bos-devportal-plugin", new Object[0]);
            break;
         case "update":
            errorMsg = ResManager.loadKDString("更新失败", "BizAppListPlugin_79", "bos-devportal-plugin", new Object[0]);
            break;
         case "revert":
            errorMsg = "";
            break;
         default:
            break;
         }

         errorMsg = errorMsg + ResManager.loadKDString("仓库存在冲突。", "BizPageListPlugin_74", "bos-devportal-plugin", new Object[0]);
         this.getView().showErrorNotification(errorMsg);
      }

   }

   /**
    * Routes each closed form by its action id to a handler. Branches that test getReturnData() !=
    * null do nothing when the form was closed without a result. The other handlers receive the
    * event as it is and check the return data themselves, or do not need it.
    */
   public void closedCallBack(ClosedCallBackEvent e) {
      if ("cloudWindowClose".equals(e.getActionId())) {
         // After the cloud edit form closes, every cloud is reloaded and pushed under "clouddata"
         // as an ASYNC_CLOUD_LIST action, whether or not anything was saved.
         this.refreshCloudList("clouddata", this.listCloudData(), "ASYNC_CLOUD_LIST");
      } else if ("appWindowClose".equals(e.getActionId())) {
         this.handleAppWindowClose();
      } else if ("viewcallback".equals(e.getActionId())) {
         this.handleViewCallback(e);
      } else if ("refreshapplistcallback".equals(e.getActionId()) && e.getReturnData() != null) {
         this.afterChangeStatusRefreshApplist();
      } else if ("deleteAllAPPCallBack".equals(e.getActionId()) && e.getReturnData() != null) {
         this.handleDeleteAllAppCallBack(e);
      } else if ("installappCallBack".equals(e.getActionId())) {
         this.handleInstallAppCallBack(e);
      } else if ("appinstallcallback".equals(e.getActionId())) {
         this.handleAppInstallCallback();
      } else if ("svnlogincallback".equals(e.getActionId())) {
         this.handleSvnLoginCallback(e);
      } else if ("svncheckincallback".equals(e.getActionId()) && e.getReturnData() != null) {
         this.handleAppCheckInWithSVN(e);
      } else if ("svnlogincloudcallback".equals(e.getActionId())) {
         this.handleSvnLoginCloudCallback(e);
      } else if ("synchrnoizedsvnlogincallback".equals(e.getActionId())) {
         this.handleSynchronizedSvnLoginCallback(e);
      } else if ("synchronizedcallback".equals(e.getActionId())) {
         this.handleSynchronizedCallback(e);
      } else if ("madeappdeploycallback".equals(e.getActionId())) {
         this.handleMadeAppDeployCallback(e);
      } else if ("svnmanagecallback".equals(e.getActionId())) {
         this.handleSvnManageCallback(e);
      } else if ("codemanagecallback".equals(e.getActionId()) && e.getReturnData() != null) {
         this.handleCodeManageCallback(e);
      } else if ("gitmanageclosecallback".equals(e.getActionId())) {
         this.handleGitManageCloseCallback(e);
      } else if ("sourceselectcallback".equals(e.getActionId())) {
         this.handleSourceSelectCallback(e);
      } else if ("callback_app_git_login".equals(e.getActionId()) && e.getReturnData() != null) {
         this.handleAppGitLoginCallback(e);
      } else if ("callback_app_git_check_in".equals(e.getActionId()) && e.getReturnData() != null) {
         this.handleAppCheckInWithGit(e);
      } else if ("gitcommitcallback".equals(e.getActionId()) && e.getReturnData() != null) {
         this.handleGitCommitCallback(e);
      } else if ("gitlogincallback".equals(e.getActionId()) && e.getReturnData() != null) {
         this.handleGitLoginCallback(e);
      } else if ("git_export".equals(e.getActionId()) && e.getReturnData() != null) {
         this.handleGitExportCallBack(e);
      } else if ("git_import".equals(e.getActionId()) && e.getReturnData() != null) {
         this.handleGitImportCallBack(e);
      }

   }

   /**
    * The import chooser returns a JSON string. In it, "pageids" and "scriptids" are themselves
    * JSON-encoded maps, and it also holds the app id and a "checkinappflag" boolean. The app id is
    * cached for later steps. If no page, no script and no app-level import was selected, only a
    * tip is shown.
    */
   private void handleGitImportCallBack(ClosedCallBackEvent event) {
      JSONObject returnMsg = JSONObject.parseObject((String)event.getReturnData());
      Map<String, String> pageIds = SerializationUtils.fromJsonString((String)returnMsg.get("pageids"), Map.class);
      Map<String, String> scripts = SerializationUtils.fromJsonString((String)returnMsg.get("scriptids"), Map.class);
      String bizAppId = (String)returnMsg.get("bizappid");
      this.getPageCache().put("bizappid", bizAppId);
      // The cast and unboxing require "checkinappflag" to be present as a boolean in the returned
      // JSON.
      boolean checkAppFlag = (Boolean)returnMsg.get("checkinappflag");
      if ((pageIds == null || pageIds.size() <= 0) && (scripts == null || scripts.size() <= 0) && !checkAppFlag) {
         this.getView().showTipNotification(ResManager.loadKDString("没有选中文件，请重新选择", "BizAppListPlugin_72", "bos-devportal-plugin", new Object[0]));
      } else {
         try {
            // The import order is app metadata first, then pages, then scripts. Any exception
            // stops the remaining steps, and its message is appended to the failure text. Items
            // imported before the exception stay imported.
            if (checkAppFlag) {
               GitOperateUtil.importAppMetadata(bizAppId);
            }

            if (pageIds != null && pageIds.size() > 0) {
               GitOperateUtil.importPageMetadata(pageIds, bizAppId, this);
            }

            if (scripts != null && scripts.size() > 0) {
               GitOperateUtil.importScriptMetadata(scripts, bizAppId);
            }

            this.getView().showSuccessNotification(ResManager.loadKDString("导入成功", "BizAppListPlugin_68", "bos-devportal-plugin", new Object[0]));
         } catch (Exception e) {
            log.error(e);
            this.getView().showErrorNotification(ResManager.loadKDString("导入失败: " + e.getMessage(), "BizAppListPlugin_69", "bos-devportal-plugin", new Object[0]));
         }

      }
   }

   /**
    * The export chooser returns page and script ids as JSON-encoded lists, unlike the maps used
    * for import. The target folder comes from GitOperateUtil.getPath. exportAppMeta already
    * refused to open the chooser when that path was null.
    */
   private void handleGitExportCallBack(ClosedCallBackEvent event) {
      JSONObject returnMsg = JSONObject.parseObject((String)event.getReturnData());
      List<String> pageIds = SerializationUtils.fromJsonString((String)returnMsg.get("pageids"), List.class);
      List<String> scriptIds = SerializationUtils.fromJsonString((String)returnMsg.get("scriptids"), List.class);
      String bizAppId = (String)returnMsg.get("bizappid");
      String path = GitOperateUtil.getPath(bizAppId);
      boolean checkAppFlag = (Boolean)returnMsg.get("checkinappflag");
      if ((pageIds == null || pageIds.isEmpty()) && (scriptIds == null || scriptIds.isEmpty()) && !checkAppFlag) {
         this.getView().showTipNotification(ResManager.loadKDString("没有选中文件，请重新选择", "BizAppListPlugin_72", "bos-devportal-plugin", new Object[0]));
      } else {
         try {
            // Files are written app file first, then one file per selected form, then one per
            // selected script. An exception in the middle leaves the files already written in
            // place and reports the failure message.
            if (checkAppFlag) {
               GitOperateUtil.exportAppFile(bizAppId, path);
            }

            if (pageIds != null && !pageIds.isEmpty()) {
               for (String formId : pageIds) {
                  GitOperateUtil.exportFormMetadata(formId, path);
               }
            }

            if (scriptIds != null && !scriptIds.isEmpty()) {
               for (String scriptId : scriptIds) {
                  GitOperateUtil.exportScriptMetadata(scriptId, path);
               }
            }

            this.getView().showSuccessNotification(ResManager.loadKDString("导出成功", "BizAppListPlugin_70", "bos-devportal-plugin", new Object[0]));
         } catch (Exception e) {
            this.getView().showErrorNotification(ResManager.loadKDString("导出失败: " + e.getMessage(), "BizAppListPlugin_71", "bos-devportal-plugin", new Object[0]));
            log.error(e);
         }

      }
   }

   /**
    * The commit form reports its outcome in "result". Both "nochange" variants only tell the user
    * that there was nothing to commit. "success" confirms the commit. "success_commitandpush" also
    * pushes. Any other value is shown as an error, with the raw result appended.
    */
   private void handleGitCommitCallback(ClosedCallBackEvent event) {
      JSONObject returnResult = JSONObject.parseObject(event.getReturnData().toString());
      String result = returnResult.getString("result");
      if ("nochange".equals(result) || "nochange_commitandpush".equals(result)) {
         this.getView().showMessage(ResManager.loadKDString("内容没有变化,无需提交。", "BizPageListPlugin_17", "bos-devportal-plugin", new Object[0]));
      } else if ("success".equals(result)) {
         this.getView().showMessage(ResManager.loadKDString("提交成功。", "BizPageListPlugin_18", "bos-devportal-plugin", new Object[0]));
      } else if ("success_commitandpush".equals(result)) {
         // The same JSONArray instance is passed to beforePush and then to push. The push runs
         // only when beforePush returns true; the unboxing of that Boolean needs a non-null
         // result.
         JSONArray fileArray = new JSONArray();
         String gitUrl = returnResult.getString("giturl");
         String personalGitRepository = returnResult.getString("personalgitrepository");
         String id = returnResult.getString("id");
         String type = returnResult.getString("type");
         String userName = returnResult.getString("username");
         String passWord = returnResult.getString("password");
         String gitBranch = returnResult.getString("gitbranch");
         String gitRootpath = returnResult.getString("gitrootpath");
         String bizAppId = returnResult.getString("bizappid");
         Boolean flag = GitOperationUtil.beforePush(fileArray, gitUrl, personalGitRepository, gitBranch, gitRootpath, id, type, this, userName, passWord);
         if (flag) {
            String gitRepository = returnResult.getString("gitrepository");
            String projectURL = returnResult.getString("projecturl");
            GitOperationUtil.push(bizAppId, gitUrl, gitRepository, gitBranch, gitRootpath, personalGitRepository, projectURL, userName, passWord, type, this, fileArray);
         }
      } else {
         this.getView().showErrorNotification(ResManager.loadKDString("提交失败：", "BizPageListPlugin_20", "bos-devportal-plugin", new Object[0]) + result);
      }

   }

   /**
    * The source-select dialog returns a type string. "appmeta" asks for confirmation to revert app
    * info, and a Yes answer reaches handleSvnUpdateConfirmCallBack. "formmeta" opens the
    * form-metadata update dialog, using the app id, number and SVN credentials cached by
    * updateAppWithSVN or handleSynchronizedSvnLoginCallback. Any other value does nothing.
    */
   private void handleSourceSelectCallback(ClosedCallBackEvent e) {
      if (e.getReturnData() != null) {
         String type = e.getReturnData().toString();
         if ("appmeta".equals(type)) {
            this.getView().showConfirm(ResManager.loadKDString("确定要将应用信息（菜单、功能分组）恢复到svn最新版本吗？", "BizAppListPlugin_12", "bos-devportal-plugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("svnUpdateCallBack"));
         } else if ("formmeta".equals(type)) {
            String bizAppId = this.getPageCache().get("bizappid");
            String bizAppNumber = this.getPageCache().get("bizappnumber");
            String password = this.getPageCache().get("password");
            String userName = this.getPageCache().get("username");
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_formmetadisplay");
            parameter.setCustomParam("bizappid", bizAppId);
            parameter.setCustomParam("bizappnumber", bizAppNumber);
            parameter.setCustomParam("password", password);
            parameter.setCustomParam("username", userName);
            parameter.setCaption(ResManager.loadKDString("表单元数据更新", "BizAppListPlugin_65", "bos-devportal-plugin", new Object[0]));
            CloseCallBack callBack = new CloseCallBack(this, "formmetadisplaycalllback");
            parameter.setCloseCallBack(callBack);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);
         }
      }

   }

   /**
    * The Git management form returns either the plain string "gitmanage", meaning its work is done
    * and the list is refreshed from the cached bizappid, or a JSONObject with app id, number and
    * SVN message. The JSONObject case hands control to SVN management for that app.
    */
   private void handleGitManageCloseCallback(ClosedCallBackEvent e) {
      if (e.getReturnData() != null) {
         if ("gitmanage".equals(e.getReturnData().toString())) {
            this.refreshAppList();
         } else {
            JSONObject ret = (JSONObject)e.getReturnData();
            String bizAppId = ret.getString("bizappid");
            String bizAppNumber = ret.getString("bizappnumber");
            String svnMsg = ret.getString("svnmsg");
            SVNManageUtil.svnManage(bizAppId, bizAppNumber, svnMsg, this);
         }
      }

   }

   /**
    * Reads the app id, number and SVN message that codeManage cached before opening the chooser.
    * The returned type decides between SVN management and the Git management form. Any other value
    * does nothing.
    */
   private void handleCodeManageCallback(ClosedCallBackEvent e) {
      String codeManageType = e.getReturnData().toString();
      String bizAppNumber = this.getPageCache().get("bizappnumber");
      String svnmsg = this.getPageCache().get("svnmsg");
      String bizAppId = this.getPageCache().get("bizappid");
      if ("svn".equals(codeManageType)) {
         SVNManageUtil.svnManage(bizAppId, bizAppNumber, svnmsg, this);
      } else if ("git".equals(codeManageType)) {
         FormShowParameter parameter = new FormShowParameter();
         parameter.setFormId("bos_devp_gitmanage");
         parameter.setCustomParam("bizappid", bizAppId);
         parameter.setCustomParam("svnmsg", svnmsg);
         parameter.setCustomParam("bizappnumber", bizAppNumber);
         parameter.setCloseCallBack(new CloseCallBack(this, "gitmanageclosecallback"));
         parameter.getOpenStyle().setShowType(ShowType.Modal);
         this.getView().showForm(parameter);
      }

   }

   /**
    * A returned object with a blank "bizappid" means SVN management finished here. On "success", a
    * non-blank SVN message is sent to the client through SAVE_JSESSION_ID and a success notice is
    * shown. A non-blank "bizappid" means management moves to Git, so the Git form opens with the
    * returned values. The list refresh at the end runs in every case, even when no data came back.
    */
   private void handleSvnManageCallback(ClosedCallBackEvent e) {
      if (e.getReturnData() != null) {
         JSONObject ret = (JSONObject)e.getReturnData();
         if (ret == null || ret.getString("bizappid") == null || ret.getString("bizappid").trim().length() <= 0) {
            if ("success".equals(ret.getString("result"))) {
               String svnmsg = ret.getString("svnmsg");
               if (StringUtils.isNotBlank(svnmsg)) {
                  JSONObject session = new JSONObject();
                  session.put("svnmsg", svnmsg);
                  this.getView().getService(IClientViewProxy.class).addAction("SAVE_JSESSION_ID", session);
               }

               this.getView().showSuccessNotification(ResManager.loadKDString("SVN管理保存成功。", "BizAppListPlugin_14", "bos-devportal-plugin", new Object[0]));
            }
         } else {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_gitmanage");
            parameter.setCustomParam("bizappid", ret.getString("bizappid"));
            parameter.setCustomParam("bizappnumber", ret.getString("bizappnumber"));
            parameter.setCustomParam("svnmsg", ret.getString("svnmsg"));
            parameter.setCloseCallBack(new CloseCallBack(this, "gitmanageclosecallback"));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);
         }
      }

      this.refreshAppList();
   }

   /**
    * The export wizard returns the string "success" or an error description, and the description
    * is appended to the failure text. A null result shows nothing.
    */
   private void handleMadeAppDeployCallback(ClosedCallBackEvent e) {
      if (e.getReturnData() != null) {
         String returnMsg = (String)e.getReturnData();
         if ("success".equals(returnMsg)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("应用工具包制作成功。", "BizAppListPlugin_0", "bos-devportal-plugin", new Object[0]));
         } else {
            this.getView().showErrorNotification(ResManager.loadKDString("应用导出失败，错误原因：", "BizAppListPlugin_13", "bos-devportal-plugin", new Object[0]) + returnMsg);
         }
      }

   }

   /**
    * The sync dialog returns "apppath" and "traceidpath". The trace path is cut before its first
    * "metadata", so "/tmp/t1/metadata/demo" becomes "/tmp/t1/". That folder is deleted only if it
    * exists.
    */
   private void handleSynchronizedCallback(ClosedCallBackEvent e) {
      JSONObject returnMsg = JSONObject.parseObject((String)e.getReturnData());
      if (returnMsg != null && returnMsg.size() > 0) {
         String appPath = returnMsg.getString("apppath");
         String traceIdPath = returnMsg.getString("traceidpath");
         traceIdPath = traceIdPath.split("metadata")[0];
         File traceIdFile = new File(traceIdPath);
         if (traceIdFile.exists()) {
            AppUtils.deleteKd(traceIdFile);
            File appNumberFile = new File(appPath);
            // remove the app directory once it has become empty (it may have gone with the trace directory)
            if (appNumberFile.isDirectory() && appNumberFile.listFiles().length == 0) {
               boolean appDelete = appNumberFile.delete();
               if (appDelete) {
                  log.info(appNumberFile + "delete:" + appDelete);
               }
            }
         }
      }

   }

   /**
    * Handles the SVN login shown by updateAppWithSVN. The returned credentials are cached in every
    * case. When "remember" (ischecked) is set, they are also stored as a username/password JSON in
    * the session attribute keyed by svnPath and the cached session id. That is the entry
    * updateAppWithSVN reads next time to skip the login, and the client is told to keep the
    * session id.
    */
   private void handleSynchronizedSvnLoginCallback(ClosedCallBackEvent e) {
      JSONObject loginMsg = JSONObject.parseObject((String)e.getReturnData());
      if (loginMsg != null) {
         String bizAppId = this.getPageCache().get("bizappid");
         String userName = loginMsg.getString("username");
         String passWord = loginMsg.getString("password");
         String svnPath = loginMsg.getString("svnpath");
         Boolean ischecked = loginMsg.getBoolean("ischecked");
         this.getPageCache().put("username", userName);
         this.getPageCache().put("password", passWord);
         // The unboxing requires "ischecked" to be present in the login result.
         if (ischecked) {
            String sessionId = this.getPageCache().get("jsessionid");
            String sessionKey = AppUtils.getSessionKey(svnPath, sessionId);
            SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(sessionId);
            JSONObject userObj = new JSONObject();
            userObj.put("username", userName);
            userObj.put("password", passWord);
            String userInfo = userObj.toJSONString();
            sessionDao.setAttribute(sessionKey, userInfo);
            JSONObject session = new JSONObject();
            session.put("svnmsg", sessionId);
            this.getView().getService(IClientViewProxy.class).addAction("SAVE_JSESSION_ID", session);
         }

         // A non-blank "ERROR" from the login form stops the flow with that message. Otherwise the
         // app id and credentials are written again and the source-select dialog opens, so
         // handleSourceSelectCallback finds them when it runs.
         if (StringUtils.isNotBlank(loginMsg.get("ERROR"))) {
            this.getView().showErrorNotification((String)loginMsg.get("ERROR"));
         } else {
            this.getPageCache().put("bizappid", bizAppId);
            this.getPageCache().put("username", userName);
            this.getPageCache().put("password", passWord);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_sourceselect");
            parameter.setCaption(ResManager.loadKDString("更新资源选择", "BizAppListPlugin_64", "bos-devportal-plugin", new Object[0]));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack callBack = new CloseCallBack(this, "sourceselectcallback");
            parameter.setCloseCallBack(callBack);
            this.getView().showForm(parameter);
         }
      }

   }

   /**
    * Handles the SVN login for a cloud check-in. Credentials are cached, and are saved into the
    * session when "remember" is set, in the same way as for apps but using the "svnsessionid"
    * cache entry. Without an error, the SVN diff form opens to compare the local copy with head
    * for this cloud.
    */
   private void handleSvnLoginCloudCallback(ClosedCallBackEvent e) {
      JSONObject sourceMsg = JSONObject.parseObject((String)e.getReturnData());
      if (sourceMsg != null) {
         String bizAppId = this.getPageCache().get("bizappid");
         String userName = sourceMsg.getString("username");
         String passWord = sourceMsg.getString("password");
         String svnPath = sourceMsg.getString("svnpath");
         String sessionId = this.getPageCache().get("svnsessionid");
         Boolean ischecked = sourceMsg.getBoolean("ischecked");
         this.getPageCache().put("username", userName);
         this.getPageCache().put("password", passWord);
         if (ischecked) {
            SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(sessionId);
            String sessionKey = AppUtils.getSessionKey(svnPath, sessionId);
            JSONObject userObj = new JSONObject();
            userObj.put("username", userName);
            userObj.put("password", passWord);
            String userInfo = userObj.toJSONString();
            sessionDao.setAttribute(sessionKey, userInfo);
            JSONObject session = new JSONObject();
            session.put("svnmsg", sessionId);
            this.getView().getService(IClientViewProxy.class).addAction("SAVE_JSESSION_ID", session);
         }

         if (StringUtils.isNotBlank(sourceMsg.get("ERROR"))) {
            this.getView().showErrorNotification((String)sourceMsg.get("ERROR"));
         } else {
            String bizCloudNumber = this.getPageCache().get("cloudnumber");
            String bizCloudId = this.getPageCache().get("cloudid");
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCaption(ResManager.loadKDString("签入业务云", "BizAppListPlugin_11", "bos-devportal-plugin", new Object[0]) + "\"" + bizCloudNumber + "\"");
            parameter.setFormId("bos_devp_svndiff");
            // A random page id makes each diff open as a separate page rather than reusing an
            // existing one.
            parameter.setPageId(UUID.randomUUID().toString());
            Map<String, Object> customMap = new HashMap<>();
            customMap.put("bizappid", bizAppId);
            customMap.put("id", bizCloudId);
            customMap.put("type", "cloud");
            customMap.put("svnpath", svnPath);
            customMap.put("oldversion", "locale");
            customMap.put("newversion", "head");
            customMap.put("scene", "cloud");
            parameter.setCustomParams(customMap);
            OpenStyle style = new OpenStyle();
            StyleCss cssStyle = new StyleCss();
            cssStyle.setHeight("760");
            cssStyle.setWidth("1200");
            style.setInlineStyleCss(cssStyle);
            style.setShowType(ShowType.Modal);
            parameter.setOpenStyle(style);
            this.getView().showForm(parameter);
         }

         // The session, app and cloud cache keys are removed whether the diff opened or an error
         // was shown. The username and password put above stay cached.
         this.getPageCache().remove("svnsessionid");
         this.getPageCache().remove("bizappid");
         this.getPageCache().remove("cloudnumber");
         this.getPageCache().remove("cloudid");
      }

   }

   /**
    * Handles the SVN login for an app check-in. It reads the cached app id and "checkintype", and
    * stores credentials in the cache and, when "remember" is set, in the session under the key
    * from AppUtils.getSessionKey. Without an error, svnLoginCallBackView continues the check-in in
    * the view, with an empty string as its second argument.
    */
   private void handleSvnLoginCallback(ClosedCallBackEvent e) {
      JSONObject sourceMsg = JSONObject.parseObject((String)e.getReturnData());
      if (sourceMsg != null) {
         String bizAppId = this.getPageCache().get("bizappid");
         String checkinType = this.getPageCache().get("checkintype");
         String userName = sourceMsg.getString("username");
         String passWord = sourceMsg.getString("password");
         String svnPath = sourceMsg.getString("svnpath");
         Boolean ischecked = sourceMsg.getBoolean("ischecked");
         this.getPageCache().put("username", userName);
         this.getPageCache().put("password", passWord);
         if (ischecked) {
            String sessionId = this.getPageCache().get("jsessionid");
            SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(sessionId);
            String sessionKey = AppUtils.getSessionKey(svnPath, sessionId);
            JSONObject userObj = new JSONObject();
            userObj.put("username", userName);
            userObj.put("password", passWord);
            String userInfo = userObj.toJSONString();
            sessionDao.setAttribute(sessionKey, userInfo);
            JSONObject session = new JSONObject();
            session.put("svnmsg", sessionId);
            this.getView().getService(IClientViewProxy.class).addAction("SAVE_JSESSION_ID", session);
         }

         if (StringUtils.isNotBlank(sourceMsg.get("ERROR"))) {
            this.getView().showErrorNotification((String)sourceMsg.get("ERROR"));
         } else {
            SVNManageUtil.svnLoginCallBackView(bizAppId, "", checkinType, this.getView(), this);
         }
      }

   }

   /**
    * Runs when the install-result form closes. It refreshes the app list of the cloud that
    * importApp cached, and removes that cached id first.
    */
   private void handleAppInstallCallback() {
      String bizcloudid = this.getPageCache().get("bizcloudid");
      this.getPageCache().remove("bizcloudid");
      this.importAppCallBack(bizcloudid);
   }

   /**
    * The install form returns a JSONObject. "ERROR" shows a failure but still falls through to the
    * refresh below. "installmsg" opens the result form and returns early. A null result or one
    * with neither key also reaches the refresh.
    */
   private void handleInstallAppCallBack(ClosedCallBackEvent e) {
      JSONObject message = (JSONObject)e.getReturnData();
      if (message != null) {
         if (message.get("ERROR") != null) {
            this.getView().showErrorNotification(ResManager.loadKDString("应用导入失败，错误原因：", "BizAppListPlugin_4", "bos-devportal-plugin", new Object[0]) + message.getString("ERROR"));
         } else if (message.get("installmsg") != null) {
            Map<String, List<Map<String, String>>> installMsg = (Map)message.get("installmsg");
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("bos_devp_installappmsg");
            parameter.setCaption(ResManager.loadKDString("应用安装结果", "BizAppListPlugin_5", "bos-devportal-plugin", new Object[0]));
            parameter.setCustomParam("installmsg", installMsg);
            CloseCallBack callBack = new CloseCallBack(this, "appinstallcallback");
            parameter.setCloseCallBack(callBack);
            this.getView().showForm(parameter);
            // the cloud stays in the cache for appinstallcallback, which refreshes it; every other outcome refreshes it once below
            return;
         }
      }

      String bizcloudid = this.getPageCache().get("bizcloudid");
      this.getPageCache().remove("bizcloudid");
      this.importAppCallBack(bizcloudid);
   }

   /**
    * A non-blank "delapp" in the returned JSON means the deletion was confirmed. The app id,
    * number, client page id, list index and cloud id cached by deleteAppConfirm are read and
    * removed before any work starts.
    */
   private void handleDeleteAllAppCallBack(ClosedCallBackEvent e) {
      if (e.getReturnData() != null) {
         JSONObject returnMsg = JSONObject.parseObject((String)e.getReturnData());
         String delapp = returnMsg.getString("delapp");
         if (StringUtils.isNotBlank(delapp)) {
            String bizAppId = this.getPageCache().get("bizappid");
            String bizAppNum = this.getPageCache().get("bizappnumber");
            String pageId = this.getPageCache().get("pageId");
            String index = this.getPageCache().get("index");
            String bizcloudid = this.getPageCache().get("bizcloudid");
            this.getPageCache().remove("bizappnumber");
            this.getPageCache().remove("bizappid");
            this.getPageCache().remove("pageId");
            this.getPageCache().remove("index");
            this.getPageCache().remove("bizcloudid");
            // The app's master id is looked up by number in the meta database route. When no row
            // matches, the lambda returns an empty string, which is then passed on to
            // cleanAppCache.
            String sql = "select fmasterid from t_meta_bizapp where fnumber = ?";
            String appMasterId = DB.query(DBRoute.meta, sql, new Object[]{bizAppNum}, (rs) -> {
               String id = "";
               if (rs.next()) {
                  id = rs.getString(1);
               }

               return id;
            });
            // The app's resources are deleted before its cache entries are cleared. After that,
            // the client is told which list entry to drop (DELETE_APP), and the page named by the
            // "devpageid" custom param receives the refreshed app list of the cloud.
            DevportalUtil.deleteAppSource(bizAppId, bizAppNum, pageId, index, bizcloudid, this.getView());
            MetadataDao.cleanAppCache(bizAppId, appMasterId);
            JSONObject data = new JSONObject();
            data.put("pageId", pageId);
            if (StringUtils.isNotBlank(index)) {
               // The index arrives as text and is sent as an int, so "3" becomes 3. A non-numeric
               // value throws NumberFormatException, and a blank one is simply left out.
               data.put("index", Integer.valueOf(index));
            }

            this.getView().getService(IClientViewProxy.class).addAction("DELETE_APP", data);
            JSONObject devData = new JSONObject();
            devData.put("pageId", this.getView().getFormShowParameter().getCustomParam("devpageid"));
            devData.put("appdata", this.listAppData(bizcloudid));
            this.getView().getService(IClientViewProxy.class).addAction("ASYNC_LIST", devData);
         }
      }

   }

   /**
    * The extension-view form returns the cloud and app ids to jump to. markTargetAPP then resets
    * the client page to that app.
    */
   private void handleViewCallback(ClosedCallBackEvent e) {
      if (e.getReturnData() != null) {
         JSONObject positionMsg = (JSONObject)e.getReturnData();
         String bizCloudId = positionMsg.getString("bizcloudid");
         String bizAppId = positionMsg.getString("bizappid");
         this.markTargetAPP(bizCloudId, bizAppId);
      }

   }

   /**
    * openAppEditWindow and extend_app cached the cloud id before opening the app form. Here it is
    * consumed and removed, and that cloud's apps are pushed as ASYNC_LIST.
    */
   private void handleAppWindowClose() {
      String bizCloudId = this.getPageCache().get("bizcloudid");
      this.getPageCache().remove("bizcloudid");
      this.refreshCloudList("appdata", this.listAppData(bizCloudId), "ASYNC_LIST");
   }

   /**
    * Wraps a list under dataKey and queues it as a client action. It is used for both cloud lists
    * ("clouddata"/ASYNC_CLOUD_LIST) and app lists ("appdata"/ASYNC_LIST).
    */
   private void refreshCloudList(String dataKey, JSONArray items, String actionName) {
      JSONObject data = new JSONObject();
      data.put(dataKey, items);
      this.getView().getService(IClientViewProxy.class).addAction(actionName, data);
   }

   /**
    * Check-in result from the SVN check-in dialog. The credentials cached by the login callback
    * are used, with the password decoded first. The returned JSON names the selected pages,
    * scripts and page units, and says whether the app itself is included.
    */
   private void handleAppCheckInWithSVN(ClosedCallBackEvent e) {
      JSONObject returnMsg = JSONObject.parseObject((String)e.getReturnData());
      String bizAppId = this.getPageCache().get("bizappid");
      String userName = this.getPageCache().get("username");
      String passWord = this.getPageCache().get("password");
      String annotation = returnMsg.getString("annotation");
      boolean checkinappFlag = (Boolean)returnMsg.get("checkinappflag");
      AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
      String svnpath = AppUtils.getSVNPathByAppId(bizAppId);
      String number = appMeta.getNumber();
      String localPath = LOCALPATH + number;
      List<String> pageIds = SerializationUtils.fromJsonString((String)returnMsg.get("pageids"), List.class);
      List<String> scriptIds = SerializationUtils.fromJsonString((String)returnMsg.get("scriptids"), List.class);
      Map<String, String> pageUnits = SerializationUtils.fromJsonString((String)returnMsg.get("pageUnits"), Map.class);

      try {
         // A decoding failure is logged and shown, and the check-in then goes on with the value
         // that was cached.
         passWord = Encrypters.decode(passWord);
      } catch (Exception passwordException) {
         log.error(passwordException);
         this.getView().showErrorNotification(passwordException.getMessage());
      }

      // Every selected page must pass UnitTestServiceHelper.canCheckIn, which returns JSON with
      // "code" and "msg". The first code other than "0" aborts the whole check-in and shows its
      // message, so nothing is committed. pageIds must be non-null for this loop.
      for (String formId : pageIds) {
         String message = UnitTestServiceHelper.canCheckIn(formId);
         JSONObject jsonMsg = (JSONObject)JSONObject.parse(message);
         String msg = jsonMsg.getString("msg");
         String code = jsonMsg.getString("code");
         if (!"0".equals(code)) {
            this.getView().showErrorNotification(ResManager.loadKDString("签入失败。失败原因：", "BizAppListPlugin_6", "bos-devportal-plugin", new Object[0]) + msg);
            return;
         }
      }

      JSONObject checkinReturnMsg = SVNManageUtil.checkIn(bizAppId, "APP_TYPE", svnpath, localPath, userName, passWord, annotation, checkinappFlag, pageIds, scriptIds, pageUnits);
      // Credentials are removed once the check-in has run. The result map is then checked in this
      // order: CONFLICT, ERROR, EMPTY COMMIT, SUCCESS. The first non-blank entry decides the
      // message.
      this.getPageCache().remove("username");
      this.getPageCache().remove("password");
      if (StringUtils.isNotBlank(checkinReturnMsg.get("CONFLICT"))) {
         this.getView().showTipNotification((String)checkinReturnMsg.get("CONFLICT"));
         this.getPageCache().remove("bizappid");
      } else if (StringUtils.isNotBlank(checkinReturnMsg.get("ERROR"))) {
         // "Authentication required" and "403 Forbidden" both offer a re-login through
         // "svnAuthCallBack". They keep bizappid cached so the retry knows the app. A
         // missing-comment error also keeps it, while any other error removes it.
         String authenticationError = (String)checkinReturnMsg.get("ERROR");
         if (authenticationError.contains("Authentication required")) {
            this.getView().showConfirm(ResManager.loadKDString("当前SVN账号只有读取权限，是否需要切换其他账号重新登录?", "BizAppListPlugin_7", "bos-devportal-plugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("svnAuthCallBack"));
         } else if (authenticationError.contains("403 Forbidden")) {
            this.getView().showConfirm(ResManager.loadKDString("当前SVN账号只有读取权限，是否需要切换其他账号重新登录?", "BizAppListPlugin_7", "bos-devportal-plugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("svnAuthCallBack"));
         } else if (authenticationError.contains("Commit must be written comments")) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写SVN注释后再试。", "BizAppListPlugin_8", "bos-devportal-plugin", new Object[0]));
         } else {
            this.getPageCache().remove("bizappid");
            this.getView().showErrorNotification((String)checkinReturnMsg.get("ERROR"));
         }
      } else if (StringUtils.isNotBlank(checkinReturnMsg.get("EMPTY COMMIT"))) {
         this.getPageCache().remove("bizappid");
         this.getView().showTipNotification(ResManager.loadKDString("未成功签入，可能原因：元数据无变化。", "BizAppListPlugin_9", "bos-devportal-plugin", new Object[0]));
      } else if (StringUtils.isNotBlank(checkinReturnMsg.get("SUCCESS"))) {
         this.getPageCache().remove("bizappid");
         // The success notice appends the SVN path and stays for 3000 milliseconds.
         this.getView().showSuccessNotification(ResManager.loadKDString("元数据已签入", "BizAppListPlugin_10", "bos-devportal-plugin", new Object[0]) + svnpath, 3000);
      }

   }

   /**
    * Continues a Git check-in after its dialog closes. The app id comes from the page cache, or
    * from the returned JSON when the cache is blank. The returned credentials are cached, the
    * chosen items are bundled into the "commitParams" cache entry, and beforeGitOperate is started
    * with the returned operate key, type and session id.
    */
   private void handleAppCheckInWithGit(ClosedCallBackEvent e) {
      JSONObject returnMsg = JSONObject.parseObject((String)e.getReturnData());
      String bizAppId = this.getPageCache().get("bizappid");
      if (StringUtils.isBlank(bizAppId)) {
         bizAppId = (String)returnMsg.get("bizappid");
      }

      String userName = (String)returnMsg.get("username");
      String passWord = (String)returnMsg.get("password");
      this.getPageCache().put("username", userName);
      this.getPageCache().put("password", passWord);
      String annotation = returnMsg.getString("annotation");
      AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
      AppUtils.getSVNPathByAppId(bizAppId);
      String number = appMeta.getNumber();
      String localPath = LOCALPATH + number;
      List<String> pageIds = SerializationUtils.fromJsonString((String)returnMsg.get("pageids"), List.class);
      Map<String, String> pageUnits = SerializationUtils.fromJsonString((String)returnMsg.get("pageUnits"), Map.class);
      Map<String, String> scriptUnits = SerializationUtils.fromJsonString((String)returnMsg.get("scriptUnits"), Map.class);
      // commitParams always records "commit" and type "app", whatever operate key was returned.
      // Lists and maps are re-serialized to JSON strings so that the whole entry fits in one
      // string cache value.
      JSONObject commitParams = new JSONObject();
      commitParams.put("gitoperatekey", "commit");
      commitParams.put("bizappid", bizAppId);
      commitParams.put("type", "app");
      commitParams.put("annotation", annotation);
      commitParams.put("pageids", SerializationUtils.toJsonString(pageIds));
      List<String> scriptIds = SerializationUtils.fromJsonString((String)returnMsg.get("scriptids"), List.class);
      commitParams.put("scriptids", SerializationUtils.toJsonString(scriptIds));
      List<String> unitTestIds = SerializationUtils.fromJsonString((String)returnMsg.get("unittestids"), List.class);
      commitParams.put("unittestids", SerializationUtils.toJsonString(unitTestIds));
      commitParams.put("checkinappflag", returnMsg.get("checkinappflag"));
      commitParams.put("pageUnits", SerializationUtils.toJsonString(pageUnits));
      commitParams.put("scriptUnits", SerializationUtils.toJsonString(scriptUnits));
      this.getPageCache().put("commitParams", commitParams.toJSONString());
      String type = (String)returnMsg.get("type");
      String gitOperateKey = (String)returnMsg.get("gitoperatekey");
      String sessionId = (String)returnMsg.get("gitmsg");
      GitOperationUtil.beforeGitOperate(gitOperateKey, bizAppId, type, sessionId, this);
   }

   /**
    * The Git login form returns the credentials and the full target of the pending operation, and
    * gitOperate runs with all of it. Only afterwards, and only when "remember" was ticked, is the
    * client asked to keep the Git session id through SAVE_GIT_SESSIONID.
    */
   private void handleGitLoginCallback(ClosedCallBackEvent event) {
      JSONObject sourceMsg = JSONObject.parseObject((String)event.getReturnData());
      String userName = sourceMsg.getString("username");
      String passWord = sourceMsg.getString("password");
      String sessionId = sourceMsg.getString("gitmsg");
      String gitUrl = sourceMsg.getString("giturl");
      String gitOperateKey = sourceMsg.getString("gitoperatekey");
      String gitOperateId = sourceMsg.getString("gitoperateid");
      String gitOperateType = sourceMsg.getString("gitoperatetype");
      String gitRepository = sourceMsg.getString("gitrepository");
      String gitBranch = sourceMsg.getString("gitbranch");
      String gitRootpath = sourceMsg.getString("gitrootpath");
      String bizAppId = sourceMsg.getString("bizappid");
      String personalGitRepository = sourceMsg.getString("personalgitrepository");
      GitOperationUtil.gitOperate(bizAppId, gitUrl, gitRepository, gitBranch, gitRootpath, personalGitRepository, userName, passWord, gitOperateKey, gitOperateId, gitOperateType, this);
      // The unboxing requires "ischecked" in the login result.
      Boolean ischecked = sourceMsg.getBoolean("ischecked");
      if (ischecked) {
         JSONObject saveGitMsg = new JSONObject();
         saveGitMsg.put("sessionid", sessionId);
         this.getView().getService(IClientViewProxy.class).addAction("SAVE_GIT_SESSIONID", saveGitMsg);
      }

   }

   /**
    * For an app-level Git login, the session id is saved on the client first, when "remember" is
    * ticked, and then commitByApp runs with the returned repository, branch, root path and
    * credentials.
    */
   private void handleAppGitLoginCallback(ClosedCallBackEvent e) {
      JSONObject sourceMsg = JSONObject.parseObject((String)e.getReturnData());
      String sessionId = sourceMsg.getString("gitmsg");
      String gitUrl = sourceMsg.getString("giturl");
      String username = sourceMsg.getString("username");
      String password = sourceMsg.getString("password");
      String gitRepository = sourceMsg.getString("gitrepository");
      String gitbranch = sourceMsg.getString("gitbranch");
      String gitrootpath = sourceMsg.getString("gitrootpath");
      String bizAppId = sourceMsg.getString("bizappid");
      Boolean ischecked = sourceMsg.getBoolean("ischecked");
      if (ischecked) {
         JSONObject saveGitMsg = new JSONObject();
         saveGitMsg.put("sessionid", sessionId);
         this.getView().getService(IClientViewProxy.class).addAction("SAVE_GIT_SESSIONID", saveGitMsg);
      }

      GitOperationUtil.commitByApp(bizAppId, gitUrl, gitRepository, gitbranch, gitrootpath, sessionId, this, username, password);
   }

   /**
    * Refreshes the app list of the cloud that owns the cached app. A blank or absent bizappid
    * makes this a no-op. The cached id is read but not removed.
    */
   public void refreshAppList() {
      String bizAppId = this.getPageCache().get("bizappid");
      if (StringUtils.isBlank(bizAppId)) {
         return;
      }

      AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
      String bizCloudId = appMetadata.getBizCloudID();
      this.refreshCloudList("appdata", this.listAppData(bizCloudId), "ASYNC_LIST");
   }

   /**
    * The item key carries the click's arguments as JSON text, for example
    * {"bizappid":"…","bizcloudid":"…"}. A blank operation key or an absent item key is reported as
    * an error before any dispatch.
    */
   public void itemClick(ItemClickEvent evt) {
      String operationKey = evt.getOperationKey();
      JSONObject arg = evt.getItemKey() == null ? null : (JSONObject)JSON.parse(evt.getItemKey());
      if (StringUtils.isBlank(operationKey) || arg == null) {
         this.getView().showErrorNotification(ResManager.loadKDString("传入参数为空。", "BizAppListPlugin_17", "bos-devportal-plugin", new Object[0]));
      } else if (editOp.contains(operationKey) && EnvTypeHelper.isProductEnv()) {
         if ("extendapp".equals(operationKey)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("ide_secdev_patch_guide");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);
         } else {
            String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据", "PageListLayoutPlugin_20", "bos-devportal-plugin", new Object[0]);
            this.getView().showErrorNotification(errorMsg);
         }
      } else {
         // Each operation key maps to one method that receives the parsed arguments. An unknown
         // key does nothing.
         switch(operationKey) {
         case "addnewapp":
            this.openAppEditWindow("ADDNEW", arg);
            break;
         case "modifyapp":
            this.openAppEditWindow("EDIT", arg);
            break;
         case "viewapp":
            this.openAppEditWindow("VIEW", arg);
            break;
         case "deleteapp":
            this.deleteAppConfirm(arg);
            break;
         case "listapp":
            this.listApp(arg);
            break;
         case "goto_checking":
            this.goto_checkingPlugin(arg);
            break;
         case "goto_menumanager":
            this.goto_menuManager(arg);
            break;
         case "goto_scriptmanager":
            this.goto_scriptManage(arg);
            break;
         case "importapp":
            this.importApp(arg);
            break;
         case "exportapp":
            this.exportApp(arg);
            break;
         case "uploadapp":
            this.publishApp(arg);
            break;
         case "checkinapp":
            this.checkInApp(arg);
            break;
         case "extendapp":
            this.extend_app("ADDNEW", arg);
            break;
         case "previewapp":
            this.previewApp(arg);
            break;
         case "view":
            this.view_app(arg);
            break;
         case "detailsapp":
            this.details_app(arg);
            break;
         case "collect_app":
            this.collect_app(arg);
            break;
         case "addnewcloud":
            this.openCloudEditWindow("ADDNEW", arg);
            break;
         case "modifycloud":
            this.openCloudEditWindow("EDIT", arg);
            break;
         case "viewcloud":
            this.openCloudEditWindow("VIEW", arg);
            break;
         case "deletecloud":
            this.deleteCloudConfirm(arg);
            break;
         case "listcloud":
            this.listCloud();
            break;
         case "showdeletetip":
            this.getView().showMessage(ResManager.loadKDString("不能删除当前的业务云。", "BizAppListPlugin_15", "bos-devportal-plugin", new Object[0]));
            break;
         case "showchangecloudtip":
            this.getView().showMessage(ResManager.loadKDString("请先选择业务云。", "BizAppListPlugin_16", "bos-devportal-plugin", new Object[0]));
            break;
         case "changeTab_app":
            this.changeTabToDev(arg);
            break;
         case "update_app":
            this.synchronizedApp(arg);
            break;
         case "codemanage":
            this.codeManage(arg);
            break;
         case "cleanappcache":
            this.cleanAppCache();
            break;
         case "checkincloud":
            this.checkinCloud(arg);
            break;
         case "gitoperate":
            this.gitOperate(arg);
            break;
         default:
            break;
         }
      }

   }

   /**
    * The Git permission result is a map whose "success" decides and whose "message" explains a
    * refusal. The import chooser opens only when GitOperateUtil finds files for the app, and its
    * result returns through "git_import".
    */
   private void importAppMeta(JSONObject arg) {
      Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, "", "app");
      boolean success = (Boolean)per.get("success");
      if (!success) {
         this.getView().showTipNotification((String)per.get("message"));
      } else {
         String bizAppId = arg.getString("bizappid");
         String gitmsg = arg.getString("gitmsg");
         boolean hasFile = GitOperateUtil.isHaveFile(bizAppId);
         if (hasFile) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_import");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(ResManager.loadKDString("GIT导入选择", "BizAppListPlugin_73", "bos-devportal-plugin", new Object[0]));
            parameter.setCustomParam("bizappid", bizAppId);
            parameter.setCustomParam("gitmsg", gitmsg);
            parameter.setCloseCallBack(new CloseCallBack(this, "git_import"));
            this.getView().showForm(parameter);
         } else {
            this.getView().showTipNotification(ResManager.loadKDString("文件路径不存在或没有文件可供导入，请重新确认", "BizAppListPlugin_75", "bos-devportal-plugin", new Object[0]));
         }
      }

   }

   /**
    * Export requires a configured path, and a null path shows a tip instead of the chooser. The
    * chooser's result returns through "git_export", where handleGitExportCallBack looks up the
    * same path again.
    */
   private void exportAppMeta(JSONObject arg) {
      Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, "", "app");
      boolean success = (Boolean)per.get("success");
      if (!success) {
         this.getView().showTipNotification((String)per.get("message"));
      } else {
         String bizAppId = arg.getString("bizappid");
         String path = GitOperateUtil.getPath(bizAppId);
         if (path == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先配置导出路径", "BizAppListPlugin_76", "bos-devportal-plugin", new Object[0]));
         } else {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_export");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(ResManager.loadKDString("GIT导出选择", "BizAppListPlugin_74", "bos-devportal-plugin", new Object[0]));
            parameter.setCustomParam("bizappid", bizAppId);
            parameter.setCloseCallBack(new CloseCallBack(this, "git_export"));
            this.getView().showForm(parameter);
         }
      }

   }

   /**
    * Git operations are checked in two stages: ownership of the app by the current developer, then
    * Git permission. "commit" goes to GitUtil.checkInApp, while "export" and "import" are handled
    * in this class. Any other key is confirmed through gitConfirmOperate, with the type and
    * session id from the click.
    */
   private void gitOperate(JSONObject arg) {
      String bizAppId = arg.getString("bizappid");
      if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
         this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
      } else {
         Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, "", "app");
         boolean success = (Boolean)per.get("success");
         if (!success) {
            this.getView().showTipNotification((String)per.get("message"));
         } else {
            String operateKey = arg.getString("gitoperatekey");
            if ("commit".equals(operateKey)) {
               GitUtil.checkInApp(arg, this);
            } else if ("export".equals(operateKey)) {
               this.exportAppMeta(arg);
            } else if ("import".equals(operateKey)) {
               this.importAppMeta(arg);
            } else {
               String sessionId = arg.getString("gitmsg");
               String type = arg.getString("type");
               GitOperationUtil.gitConfirmOperate(bizAppId, type, operateKey, sessionId, this);
            }

         }
      }
   }

   /**
    * A cloud is checked in through its bound base app. The guards run in order: cloud ownership, a
    * bound base app, Git/SVN permission, and existence of that app. Failing the second or fourth
    * guard shows the same hint. Git then confirms the operation from the click's "operatekey",
    * while SVN hands over to SVNManageUtil.checkinCloud.
    */
   private void checkinCloud(JSONObject arg) {
      boolean isGit = DevportalUtil.isGitManageType();
      String respType = "svn";
      if (isGit) {
         respType = "git";
      }

      String bizCloudId = arg.getString("bizcloudid");
      String sessionId = arg.getString("svnsessionid");
      if (!AppUtils.checkCloudResourceBelongsToCurDeveloper(bizCloudId)) {
         this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
      } else {
         // respType only fills the %s in the hint. Under Git management the text names "git",
         // otherwise "svn".
         String hint = String.format(ResManager.loadKDString("业务云会签入到当前云的基础应用%s路径下，请先在业务云中绑定基础应用。", "SVNManageUtil_10", "bos-devportal-plugin", new Object[0]), respType);
         DynamicObject cloudObject = BusinessDataServiceHelper.loadSingle(bizCloudId, "bos_devportal_bizcloud", "baseapp");
         String bizAppId = cloudObject.getString("baseapp_id");
         if (StringUtils.isBlank(bizAppId)) {
            this.getView().showTipNotification(hint);
         } else {
            Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, "", "cloud");
            boolean success = (Boolean)per.get("success");
            if (!success) {
               this.getView().showTipNotification((String)per.get("message"));
            } else {
               boolean appExist = QueryServiceHelper.exists("bos_devportal_bizapp", bizAppId);
               if (!appExist) {
                  this.getView().showTipNotification(hint);
               } else if (isGit) {
                  String operateKey = arg.getString("operatekey");
                  GitOperationUtil.gitConfirmOperate(bizCloudId, "cloud", operateKey, sessionId, this);
               } else {
                  SVNManageUtil.checkinCloud(arg, this, bizAppId);
               }

            }
         }
      }
   }

   /**
    * Opens the app detail form. The id is passed under "appid" rather than "bizappid".
    */
   private void details_app(JSONObject arg) {
      String bizAppId = arg.getString("bizappid");
      FormShowParameter parameter = new FormShowParameter();
      parameter.setFormId("bos_devp_bizappdetails");
      parameter.getOpenStyle().setShowType(ShowType.Modal);
      parameter.setCustomParam("appid", bizAppId);
      this.getView().showForm(parameter);
   }

   /**
    * Opens the script editor in a new window, after the Git permission check. The app's cloud id
    * is taken from its cached metadata rather than from the click.
    */
   private void goto_scriptManage(JSONObject arg) {
      Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, "", "app");
      boolean success = (Boolean)per.get("success");
      if (!success) {
         this.getView().showTipNotification((String)per.get("message"));
      } else {
         String bizAppId = arg.getString("bizappid");
         AppMetadata appmeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
         String bizCloudId = appmeta.getBizCloudID();
         FormShowParameter parameter = new FormShowParameter();
         parameter.getOpenStyle().setShowType(ShowType.NewWindow);
         parameter.setFormId("bos_devp_kde");
         parameter.setCustomParam("bizappid", bizAppId);
         parameter.setCustomParam("bizcloudid", bizCloudId);
         this.getView().showForm(parameter);
      }

   }

   /**
    * Preview needs deploy status "2" and visible "1" on the freshly loaded app. For dev type "2",
    * the number of the app's master is used as the app id for the opened form.
    */
   private void previewApp(JSONObject arg) {
      String bizAppNumber = arg.getString("bizappnumber");
      String bizappid = arg.getString("bizappid");
      AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(bizappid, true);
      if ("2".equals(appMetadata.getAppElement().getDeployStatus()) && "1".equals(appMetadata.getAppElement().getVisible())) {
         if ("2".equals(appMetadata.getDevType())) {
            AppMetadata oriAppMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(appMetadata.getMasterId(), true);
            bizAppNumber = oriAppMetadata.getNumber();
         }

         String mainFormId = appMetadata.getAppElement().getMainFormID();

         FormShowParameter fsp;
         String openType;
         String homeURL;
         DynamicObject mainFormObject;
         String formNumber;
         // A configured main form is opened by its form number in a new window. If no form
         // metadata is found for the id, nothing is shown. Without a main form, open type "1"
         // opens the home URL, except for one value that shows a tip. Every other open type asks
         // for a home page to be configured.
         if (StringUtils.isNotBlank(mainFormId)) {
            mainFormObject = BusinessDataServiceHelper.loadSingle(mainFormId, "bos_formmeta");
            if (mainFormObject != null) {
               formNumber = mainFormObject.getString("number");
               fsp = new FormShowParameter();
               fsp.setAppId(bizAppNumber);
               fsp.setFormId(formNumber);
               fsp.setCustomParam("appid", bizAppNumber);
               fsp.getOpenStyle().setShowType(ShowType.NewWindow);
               this.getView().showForm(fsp);
            }
         } else {
            openType = appMetadata.getAppElement().getOpenType();
            if ("1".equals(openType)) {
               homeURL = appMetadata.getAppElement().getHomeURL();
               if ("yzj".equals(homeURL)) {
                  this.getView().showTipNotification(ResManager.loadKDString("云之家应用暂不支持预览。", "BizAppListPlugin_66", "bos-devportal-plugin", new Object[0]));
               } else {
                  this.getView().openUrl(homeURL);
               }
            } else {
               this.getView().showTipNotification(ResManager.loadKDString("请先配置应用首页。", "BizAppListPlugin_19", "bos-devportal-plugin", new Object[0]));
            }
         }
      } else {
         this.getView().showTipNotification(ResManager.loadKDString("不可见或未启用的应用不可预览", "BizAppListPlugin_18", "bos-devportal-plugin", new Object[0]));
      }

   }

   /**
    * Starts an SVN update of an app. It checks Git permission, then that arguments were received,
    * then ownership, and only then enters the update flow.
    */
   private void synchronizedApp(JSONObject arg) {
      Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, "", "app");
      boolean success = (Boolean)per.get("success");
      if (!success) {
         this.getView().showTipNotification((String)per.get("message"));
      } else if (StringUtils.isBlank(arg)) {
         this.getView().showErrorNotification(ResManager.loadKDString("synchronized_app方法接收参数为null。", "BizAppListPlugin_21", "bos-devportal-plugin", new Object[0]));
      } else {
         String bizAppId = arg.getString("bizappid");
         if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
         } else {
            this.updateAppWithSVN(arg, bizAppId);
         }
      }

   }

   /**
    * The SVN path must be configured. The client's SVN session id ("svnmsg") counts as absent when
    * it is blank or the text "undefined" or "null". If a saved login with both username and
    * password exists in that session, the source-select dialog opens directly. Otherwise the login
    * form opens.
    */
   private void updateAppWithSVN(JSONObject arg, String bizAppId) {
      String svnPath = AppUtils.getSVNPathByAppId(bizAppId);
      if (StringUtils.isBlank(svnPath)) {
         this.getView().showTipNotification(ResManager.loadKDString("请先在svn管理中配置svn路径。", "BizAppListPlugin_22", "bos-devportal-plugin", new Object[0]));
      } else {
         String bizAppNumber = arg.getString("bizappnumber");
         String jsessionId = arg.getString("svnmsg");
         FormShowParameter parameter = new FormShowParameter();
         parameter.setCustomParam("bizappid", bizAppId);
         parameter.setCustomParam("bizappnumber", bizAppNumber);
         parameter.getOpenStyle().setShowType(ShowType.Modal);
         CloseCallBack callBack = null;
         if (!StringUtils.isBlank(jsessionId) && !"undefined".equals(jsessionId) && !"null".equals(jsessionId)) {
            String sessionKey = AppUtils.getSessionKey(svnPath, jsessionId);
            SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(jsessionId);
            String loginInfo = sessionDao.getAttribute(sessionKey);
            if (StringUtils.isBlank(loginInfo)) {
               parameter.setFormId("bos_devp_svnlogin");
               parameter.setCustomParam("svnoperatekey", "synchronized_app");
               parameter.setCaption(ResManager.loadKDString("登录SVN", "BizAppListPlugin_3", "bos-devportal-plugin", new Object[0]));
               callBack = new CloseCallBack(this, "synchrnoizedsvnlogincallback");
            } else {
               JSONObject userLogin = JSONObject.parseObject(loginInfo);
               String userName = userLogin.getString("username");
               String passWord = userLogin.getString("password");
               if (!StringUtils.isBlank(userName) && !StringUtils.isBlank(passWord)) {
                  this.getPageCache().put("bizappid", bizAppId);
                  this.getPageCache().put("bizappnumber", bizAppNumber);
                  this.getPageCache().put("username", userName);
                  this.getPageCache().put("password", passWord);
                  parameter.setFormId("bos_devp_sourceselect");
                  parameter.setCaption(ResManager.loadKDString("更新资源选择", "BizAppListPlugin_64", "bos-devportal-plugin", new Object[0]));
                  callBack = new CloseCallBack(this, "sourceselectcallback");
               } else {
                  parameter.setFormId("bos_devp_svnlogin");
                  parameter.setCustomParam("svnoperatekey", "synchronized_app");
                  parameter.setCaption(ResManager.loadKDString("登录SVN", "BizAppListPlugin_3", "bos-devportal-plugin", new Object[0]));
                  callBack = new CloseCallBack(this, "synchrnoizedsvnlogincallback");
               }
            }
         } else {
            // Without a usable session id, a new UUID becomes the session id. The login callback
            // then stores remembered credentials under it.
            jsessionId = UUID.randomUUID().toString();
            parameter.setFormId("bos_devp_svnlogin");
            parameter.setCustomParam("svnoperatekey", "synchronized_app");
            parameter.setCaption(ResManager.loadKDString("登录SVN", "BizAppListPlugin_3", "bos-devportal-plugin", new Object[0]));
            callBack = new CloseCallBack(this, "synchrnoizedsvnlogincallback");
         }

         // These four entries are cached on every path, whichever dialog opens. Both the login and
         // the source-select callbacks read them.
         this.getPageCache().put("bizappid", bizAppId);
         this.getPageCache().put("bizappnumber", bizAppNumber);
         this.getPageCache().put("svnpath", svnPath);
         this.getPageCache().put("jsessionid", jsessionId);
         parameter.setCloseCallBack(callBack);
         this.getView().showForm(parameter);
      }
   }

   /**
    * Caches the app id, number and SVN message for handleCodeManageCallback. The management type
    * is decided by DevportalUtil.isGitManageType: SVN management starts at once, while Git opens
    * its management form with "gitmanageclosecallback".
    */
   private void codeManage(JSONObject arg) {
      Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, "", "app");
      boolean success = (Boolean)per.get("success");
      if (!success) {
         this.getView().showTipNotification((String)per.get("message"));
      } else {
         String bizAppNumber = arg.getString("bizappnumber");
         String svnmsg = arg.getString("svnmsg");
         String bizAppId = arg.getString("bizappid");
         this.getPageCache().put("bizappid", bizAppId);
         this.getPageCache().put("bizappnumber", bizAppNumber);
         this.getPageCache().put("svnmsg", svnmsg);
         boolean isGit = DevportalUtil.isGitManageType();
         String codeManageType = "svn";
         if (isGit) {
            codeManageType = "git";
         }

         if ("code".equals(codeManageType)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("bizappid", bizAppId);
            parameter.setCustomParam("bizappnumber", bizAppNumber);
            parameter.setCustomParam("svnmsg", svnmsg);
            parameter.setFormId("bos_devp_codemanage");
            parameter.setCloseCallBack(new CloseCallBack(this, "codemanagecallback"));
            this.getView().showForm(parameter);
         } else if ("svn".equals(codeManageType)) {
            SVNManageUtil.svnManage(bizAppId, bizAppNumber, svnmsg, this);
         } else if ("git".equals(codeManageType)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_gitmanage");
            parameter.setCustomParam("bizappid", bizAppId);
            parameter.setCustomParam("svnmsg", svnmsg);
            parameter.setCustomParam("bizappnumber", bizAppNumber);
            parameter.setCloseCallBack(new CloseCallBack(this, "gitmanageclosecallback"));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);
         }

      }
   }

   /**
    * Only asks for confirmation. The cache is cleared in confirmCallBack, and only when the answer
    * is Yes.
    */
   private void cleanAppCache() {
      this.getView().showConfirm(ResManager.loadKDString("确定清理应用元数据缓存吗?", "BizAppListPlugin_23", "bos-devportal-plugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("cleanappcache"));
   }

   /**
    * Opens or focuses the tab of one app. When the click carries no type, the type, number, name
    * and isv come from the app's cached metadata and replace the values sent by the client.
    */
   private void changeTabToDev(JSONObject arg) {
      if (arg == null) {
         this.getView().showErrorNotification(ResManager.loadKDString("changeTabToDev方法接收前端数据传递异常。", "BizAppListPlugin_24", "bos-devportal-plugin", new Object[0]));
      } else {
         String bizAppId = arg.getString("bizappid");
         if (StringUtils.isBlank(bizAppId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("changeTabToDev方法接收前端数据传递异常。", "BizAppListPlugin_24", "bos-devportal-plugin", new Object[0]));
         } else {
            String bizCloudId = arg.getString("bizcloudid");
            String bizAppNumber = arg.getString("bizappnumber");
            String bizAppName = arg.getString("bizappname");
            String bizAppIsv = arg.getString("isv");
            String bizAppType = arg.getString("type");
            if (StringUtils.isBlank(bizAppType)) {
               AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
               bizAppType = metadata.getDevType();
               bizAppNumber = metadata.getNumber();
               bizAppName = metadata.getName().getLocaleValue();
               bizAppIsv = metadata.getIsv();
            }

            IFormView parentView = this.getView().getParentView();
            // A missing parent view is reported as a session timeout, because the tab id depends
            // on the parent's page id.
            if (StringUtils.isBlank(parentView)) {
               this.getView().showMessage(ResManager.loadKDString("会话超时。", "BizAppListPlugin_25", "bos-devportal-plugin", new Object[0]));
            } else {
               // The tab id is the app number followed by the parent page id, for example "demo" +
               // "p1" gives "demop1". The same app therefore reuses its open tab. Dev type "2"
               // opens the BOS_DEVP_DEVPMANAGER form, and any other type opens
               // BOS_DEVPORTAL_BIZPAGELIST.
               String appPageID = bizAppNumber + parentView.getPageId();
               IFormView childView = this.getView().getView(appPageID);
               if (childView == null) {
                  if ("2".equals(bizAppType)) {
                     this.OpenAppTab(appPageID, bizAppId, bizAppName, "BOS_DEVP_DEVPMANAGER", bizCloudId);
                  } else {
                     this.OpenAppTab(appPageID, bizAppId, bizAppName, "BOS_DEVPORTAL_BIZPAGELIST", bizCloudId);
                  }
               } else {
                  childView.activate();
                  this.getView().sendFormAction(childView);
               }

            }
         }
      }
   }

   /**
    * Delegates to DevportalUtil.OpenAppTab with this view and a Boolean.TRUE flag.
    */
   private void OpenAppTab(String appPageID, String bizAppId, String bizAppName, String bizFormNumber, String bizCloudId) {
      DevportalUtil.OpenAppTab(appPageID, bizAppId, bizAppName, bizFormNumber, bizCloudId, this.getView(), Boolean.TRUE);
   }

   /**
    * Opens the cloud form in the given status. For EDIT and VIEW, the primary key is taken from
    * the click's "bizcloudid". ADDNEW and EDIT write their log entry when the form opens, not when
    * it saves. Closing the form refreshes the cloud list through "cloudWindowClose".
    */
   private void openCloudEditWindow(String status, JSONObject arg) {
      BaseShowParameter parameter = new BaseShowParameter();
      parameter.setFormId("bos_devp_bizcloud_layout");
      parameter.getOpenStyle().setShowType(ShowType.Modal);
      if ("ADDNEW".equals(status)) {
         parameter.setCaption(ResManager.loadKDString("新建业务云", "BizAppListPlugin_26", "bos-devportal-plugin", new Object[0]));
         parameter.setStatus(OperationStatus.ADDNEW);
         AppUtils.addLog("bos_devportal_bizcloud", ResManager.loadKDString("保存", "BizAppListPlugin_27", "bos-devportal-plugin", new Object[0]), ResManager.loadKDString("新增业务云", "BizAppListPlugin_28", "bos-devportal-plugin", new Object[0]));
      } else if ("EDIT".equals(status)) {
         parameter.setCaption(ResManager.loadKDString("修改业务云", "BizAppListPlugin_29", "bos-devportal-plugin", new Object[0]));
         parameter.setStatus(OperationStatus.EDIT);
         parameter.setPkId(arg.get("bizcloudid"));
         AppUtils.addLog("bos_devportal_bizcloud", ResManager.loadKDString("保存", "BizAppListPlugin_27", "bos-devportal-plugin", new Object[0]), ResManager.loadKDString("修改业务云", "BizAppListPlugin_29", "bos-devportal-plugin", new Object[0]));
      } else if ("VIEW".equals(status)) {
         parameter.setCaption(ResManager.loadKDString("查看业务云", "BizAppListPlugin_30", "bos-devportal-plugin", new Object[0]));
         parameter.setStatus(OperationStatus.VIEW);
         parameter.setPkId(arg.get("bizcloudid"));
      }

      CloseCallBack callBack = new CloseCallBack(this, "cloudWindowClose");
      parameter.setCloseCallBack(callBack);
      this.getView().showForm(parameter);
   }

   /**
    * Deletion is refused for clouds whose isv is "kingdee" unless the account's own isv passes
    * DevportalUtil.acctIsvIsKingdee, and for clouds that still contain apps. Otherwise the id is
    * cached for the "cloudDeleteCallBack" confirmation.
    */
   private void deleteCloudConfirm(JSONObject arg) {
      String bizCloudId = arg.getString("bizcloudid");
      DynamicObject cloud = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId, "bos_devportal_bizcloud", "isv");
      if (!DevportalUtil.acctIsvIsKingdee() && "kingdee".equals(cloud.getString("isv"))) {
         this.getView().showMessage(ResManager.loadKDString("金蝶原厂云不可删除。", "BizAppListPlugin_31", "bos-devportal-plugin", new Object[0]));
      } else if (this.isHaveApp(bizCloudId)) {
         this.getView().showMessage(ResManager.loadKDString("当前业务云下存在应用，不允许删除。", "BizAppListPlugin_32", "bos-devportal-plugin", new Object[0]));
      } else {
         String cloudName = arg.getString("name");
         this.getPageCache().put("bizcloudid", bizCloudId);
         this.getView().showConfirm(ResManager.loadKDString("确定删除\"", "BizAppListPlugin_33", "bos-devportal-plugin", new Object[0]) + cloudName + "\"?", MessageBoxOptions.YesNo, new ConfirmCallBackListener("cloudDeleteCallBack"));
      }
   }

   /**
    * Deletes the single cloud through its entity type, then reloads and pushes all clouds and
    * writes a delete log entry.
    */
   private void deleteCloud(String bizCloudId) {
      Object[] ids = new Object[]{bizCloudId};
      IDataEntityType type = EntityMetadataCache.getDataEntityType("bos_devportal_bizcloud");
      DeleteServiceHelper.delete(type, ids);
      this.getView().showMessage(ResManager.loadKDString("删除成功。", "BizAppListPlugin_34", "bos-devportal-plugin", new Object[0]));
      this.refreshCloudList("clouddata", this.listCloudData(), "ASYNC_CLOUD_LIST");
      AppUtils.addLog("bos_devportal_bizcloud", ResManager.loadKDString("删除", "BizAppListPlugin_35", "bos-devportal-plugin", new Object[0]), ResManager.loadKDString("删除业务云", "BizAppListPlugin_36", "bos-devportal-plugin", new Object[0]));
   }

   /**
    * True when at least one app's "bizcloud" field equals the given cloud id.
    */
   private boolean isHaveApp(String bizCloudId) {
      QFilter q = new QFilter("bizcloud", "=", bizCloudId);
      QFilter[] filters = new QFilter[]{q};
      return QueryServiceHelper.exists("bos_devportal_bizapp", filters);
   }

   /**
    * Returns every cloud as DevportalUtil builds it for this view.
    */
   public JSONArray listCloudData() {
      return DevportalUtil.getCloudsInfo(this.getView());
   }

   /**
    * Sends the clouds, the default cloud id picked from that same list, and the account's isv id
    * together in one "bizCloudItemsList" action.
    */
   private void listCloud() {
      JSONObject cloudData = new JSONObject();
      JSONArray bizCloudItemArray = this.listCloudData();
      cloudData.put("clouds", bizCloudItemArray);
      cloudData.put("defaultcloudid", DevportalUtil.getDefalutCloudId(bizCloudItemArray));
      cloudData.put("acctisv", ISVService.getISVInfo().getId());
      this.getView().getService(IClientViewProxy.class).addAction("bizCloudItemsList", cloudData);
   }

   /**
    * After the Git permission check, each status has its own page-permission check. VIEW is always
    * allowed, and an unrecognized status ends up with the no-permission message. The cloud id is
    * cached so that "appWindowClose" can refresh that cloud's apps.
    */
   private void openAppEditWindow(String status, JSONObject arg) {
      Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, status, "app");
      boolean success = (Boolean)per.get("success");
      if (!success) {
         this.getView().showTipNotification((String)per.get("message"));
      } else {
         boolean hasPermission = false;
         String bizCloudId = arg.getString("bizcloudid");
         if ("ADDNEW".equals(status)) {
            hasPermission = AppUtils.checkPagePermission("bos_devportal_bizapplist", "47156aff000000ac");
         } else if ("EDIT".equals(status)) {
            hasPermission = AppUtils.checkPagePermission("bos_devportal_bizapplist", "4715a0df000000ac");
         } else if ("VIEW".equals(status)) {
            hasPermission = true;
         }

         if (!hasPermission) {
            this.getView().showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。", "BizAppListPlugin_37", "bos-devportal-plugin", new Object[0]));
         } else {
            String bizAppID = arg.getString("bizappid");
            String bizCloudNumber = arg.getString("bizcloudnumber");
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setFormId("bos_devportal_app_layout");
            parameter.setCustomParam("bizcloudid", bizCloudId);
            parameter.setCustomParam("bizappid", bizAppID);
            parameter.setCustomParam("bizcloudnumber", bizCloudNumber);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            if ("ADDNEW".equals(status)) {
               parameter.setStatus(OperationStatus.ADDNEW);
               parameter.setCaption(ResManager.loadKDString("新建应用", "BizAppListPlugin_38", "bos-devportal-plugin", new Object[0]));
            } else if ("EDIT".equals(status)) {
               parameter.setStatus(OperationStatus.EDIT);
               parameter.setCaption(ResManager.loadKDString("修改应用", "BizAppListPlugin_39", "bos-devportal-plugin", new Object[0]));
               parameter.setPkId(bizAppID);
            } else if ("VIEW".equals(status)) {
               parameter.setStatus(OperationStatus.VIEW);
               parameter.setCaption(ResManager.loadKDString("查看应用", "BizAppListPlugin_40", "bos-devportal-plugin", new Object[0]));
               parameter.setPkId(bizAppID);
            }

            CloseCallBack callBack = new CloseCallBack(this, "appWindowClose");
            parameter.setCloseCallBack(callBack);
            this.getPageCache().put("bizcloudid", bizCloudId);
            this.getView().showForm(parameter);
         }
      }
   }

   /**
    * Caches the six values that handleDeleteAllAppCallBack later reads and removes.
    * DevportalUtil.deleteAppConfirm then drives the confirmation dialog itself.
    */
   private void deleteAppConfirm(JSONObject arg) {
      Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, "", "app");
      boolean success = (Boolean)per.get("success");
      if (!success) {
         this.getView().showTipNotification((String)per.get("message"));
      } else {
         boolean hasPermission = AppUtils.checkPagePermission("bos_devportal_bizapplist", "4715e1f1000000ac");
         if (!hasPermission) {
            this.getView().showMessage(ResManager.loadKDString("没有权限，请添加权限后再试！", "DevportalUtil_4", "bos_devportal_bizapp", new Object[0]));
         } else {
            String bizAppId = arg.getString("bizappid");
            String bizAppNumber = arg.getString("bizappnumber");
            String index = arg.getString("index");
            String pageId = arg.getString("pageId");
            String bizcloudid = arg.getString("bizcloudid");
            String bizAppName = arg.getString("name");
            String jSessionId = arg.getString("svnmsg");
            this.getPageCache().put("bizappid", bizAppId);
            this.getPageCache().put("bizappnumber", bizAppNumber);
            this.getPageCache().put("pageId", pageId);
            this.getPageCache().put("index", index);
            this.getPageCache().put("bizcloudid", bizcloudid);
            this.getPageCache().put("jsessionid", jSessionId);
            DevportalUtil.deleteAppConfirm(bizAppId, bizAppNumber, bizAppName, jSessionId, this.getView(), this);
         }
      }
   }

   /**
    * Returns the apps of one cloud as DevportalUtil builds them for this view.
    */
   public JSONArray listAppData(String bizCloudId) {
      return DevportalUtil.getAppsInfoByCloudId(bizCloudId, this.getView());
   }

   /**
    * Logs the load time in seconds. For example, 250 ms is logged as "0.25s".
    */
   private void listApp(JSONObject arg) {
      long start = System.currentTimeMillis();
      String bizCloudId = (String)arg.get("bizcloudid");
      JSONArray bizAppItemArray = this.listAppData(bizCloudId);
      this.getView().getService(IClientViewProxy.class).addAction("bizAppItemsList", bizAppItemArray);
      log.info("listApp load time:" + (System.currentTimeMillis() - start) / 1000.0 + "s");
   }

   /**
    * Opens the menu editor for any app that passes the Git check. If the app does not belong to
    * the current developer, the editor opens read-only in VIEW status.
    */
   private void goto_menuManager(JSONObject arg) {
      Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, "", "app");
      boolean success = (Boolean)per.get("success");
      if (!success) {
         this.getView().showTipNotification((String)per.get("message"));
      } else {
         String bizAppId = (String)arg.get("bizappid");
         if (StringUtils.isBlank(bizAppId)) {
            this.getView().showTipNotification(ResManager.loadKDString("应用id为空。", "BizAppListPlugin_41", "bos-devportal-plugin", new Object[0]));
         } else {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
               parameter.setStatus(OperationStatus.VIEW);
            }

            parameter.setFormId("bos_devp_appmenu");
            parameter.setCustomParam("bizappid", bizAppId);
            parameter.setCustomParam("bizappname", arg.get("bizappname"));
            this.getView().showForm(parameter);
         }
      }
   }

   /**
    * Toggles the current user's shortcut to the app, which is read from "appid". An existing match
    * is deleted and reported as isCollected 0. Otherwise a new shortcut is saved and reported as
    * 1. The client's star state follows the "isCollected" action.
    */
   private void collect_app(JSONObject arg) {
      String bizAppId = arg.get("appid").toString();
      String userid = RequestContext.get().getUserId();
      JSONObject data = new JSONObject();
      QFilter q1 = new QFilter("bizapp", "=", bizAppId);
      // The user id must be numeric for Long.valueOf.
      QFilter q2 = new QFilter("user", "=", Long.valueOf(userid));
      QFilter q3 = new QFilter("bizpage", "=", " ");
      QFilter[] filters = new QFilter[]{q1, q2, q3};
      boolean exists = QueryServiceHelper.exists("bos_devportal_shortcut", filters);
      if (exists) {
         String pkId = QueryServiceHelper.queryOne("bos_devportal_shortcut", "id", filters).getString("id");
         String[] pkIds = new String[]{pkId};
         MainEntityType met = EntityMetadataCache.getDataEntityType("bos_devportal_shortcut");
         BusinessDataServiceHelper.delete(met, pkIds);
         AppUtils.addLog("bos_devportal_bizapp", ResManager.loadKDString("取消收藏", "BizAppListPlugin_42", "bos-devportal-plugin", new Object[0]), ResManager.loadKDString("取消应用的收藏", "BizAppListPlugin_43", "bos-devportal-plugin", new Object[0]));
         data.put("isCollected", 0);
      } else {
         DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bos_devportal_shortcut");
         obj.set("user", userid);
         obj.set("bizapp", bizAppId);
         obj.set("bizpage", "");
         DynamicObject[] objs = new DynamicObject[]{obj};
         SaveServiceHelper.save(objs);
         AppUtils.addLog("bos_devportal_bizapp", ResManager.loadKDString("收藏", "BizAppListPlugin_44", "bos-devportal-plugin", new Object[0]), ResManager.loadKDString("添加应用的收藏", "BizAppListPlugin_45", "bos-devportal-plugin", new Object[0]));
         data.put("isCollected", 1);
      }

      this.getView().getService(IClientViewProxy.class).addAction("isCollected", data);
   }

   /**
    * Opens the enable or disable dialog. The app id is cached so afterChangeStatusRefreshApplist
    * can find its cloud. Visibility accepts either "1" or "true".
    */
   private void publishApp(JSONObject arg) {
      Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, "", "app");
      boolean success = (Boolean)per.get("success");
      if (!success) {
         this.getView().showTipNotification((String)per.get("message"));
      } else {
         String bizAppId = (String)arg.get("bizappid");
         this.getPageCache().put("bizappid", bizAppId);
         DynamicObject appObj = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp");
         String deployStatus = appObj.getString("deploystatus");
         boolean visible = "1".equals(appObj.getString("visible")) || "true".equals(appObj.getString("visible"));
         if (!visible) {
            // For an invisible app, the refusal text depends on deploy status: "1" says it cannot
            // be enabled, any other status says it cannot be disabled.
            String msg = "1".equals(deployStatus) ? ResManager.loadKDString("不可见的应用，不能启用。", "BizAppListPlugin_46", "bos-devportal-plugin", new Object[0]) : ResManager.loadKDString("不可见的应用，不能禁用。", "BizAppListPlugin_67", "bos-devportal-plugin", new Object[0]);
            this.getView().showMessage(msg);
         } else {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCustomParam("deploystatus", deployStatus);
            parameter.setCustomParam("appid", bizAppId);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("bos_devportal_uploadapp");
            String appName = appObj.getLocaleString("name").getLocaleValue();
            // Deploy status "1" leads to the enable dialog, any other status to the disable
            // dialog. Both return through "refreshapplistcallback".
            if ("1".equals(deployStatus)) {
               parameter.setCaption(ResManager.loadKDString("启用应用", "BizAppListPlugin_47", "bos-devportal-plugin", new Object[0]));
               parameter.setCustomParam("message", ResManager.loadKDString("确定启用\"", "BizAppListPlugin_48", "bos-devportal-plugin", new Object[0]) + appName + "\"?");
               parameter.setCloseCallBack(new CloseCallBack(this, "refreshapplistcallback"));
               this.getView().showForm(parameter);
            } else {
               parameter.setCaption(ResManager.loadKDString("禁用应用", "BizAppListPlugin_49", "bos-devportal-plugin", new Object[0]));
               parameter.setCustomParam("message", ResManager.loadKDString("确定禁用\"", "BizAppListPlugin_50", "bos-devportal-plugin", new Object[0]) + appName + "\"?");
               parameter.setCloseCallBack(new CloseCallBack(this, "refreshapplistcallback"));
               this.getView().showForm(parameter);
            }
         }
      }

   }

   /**
    * Runs only when the status dialog returned data. It consumes the cached app id, resolves that
    * app's cloud, and pushes the cloud's apps.
    */
   private void afterChangeStatusRefreshApplist() {
      String bizAppId = this.getPageCache().get("bizappid");
      this.getPageCache().remove("bizappid");
      String bizCloudId = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false).getBizCloudID();
      this.refreshCloudList("appdata", this.listAppData(bizCloudId), "ASYNC_LIST");
   }

   /**
    * Requires Git permission, then ownership, before handing the check-in to
    * SVNManageUtil.checkInApp.
    */
   private void checkInApp(JSONObject arg) {
      String bizAppId = arg.getString("bizappid");
      Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, "", "app");
      boolean success = (Boolean)per.get("success");
      if (!success) {
         this.getView().showTipNotification((String)per.get("message"));
      } else if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
         this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
      } else {
         SVNManageUtil.checkInApp(arg, this);
      }
   }

   /**
    * An app may be extended only while its parallel-extension count is "0". With any other count,
    * such as "1", only a tip is shown. itemClick always passes "ADDNEW". The page permission is
    * checked after the form parameter is built but before the form is shown.
    */
   private void extend_app(String status, JSONObject arg) {
      Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, "", "app");
      boolean success = (Boolean)per.get("success");
      if (!success) {
         this.getView().showTipNotification((String)per.get("message"));
      } else {
         String bizCloudId = (String)arg.get("bizcloudid");
         String bizAppId = (String)arg.get("bizappid");
         String countNumber = DevportalUtil.getParallelExtCountByIsv(bizAppId, "bos_devportal_bizapp", "parentid");
         if ("0".equals(countNumber)) {
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setFormId("bos_devportal_app_layout");
            parameter.setCustomParam("bizcloudid", bizCloudId);
            parameter.setCustomParam("bizcloudnumber", arg.getString("bizcloudnumber"));
            parameter.setCustomParam("apptype", "EXTEND_APP");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            boolean hasPermission = false;
            // ADDNEW passes the source app as "bizappid" for the new extension, while EDIT opens
            // that app itself by primary key.
            if ("ADDNEW".equals(status)) {
               hasPermission = AppUtils.checkPagePermission("bos_devportal_bizapplist", "47156aff000000ac");
               parameter.setCustomParam("bizappid", bizAppId);
               parameter.setStatus(OperationStatus.ADDNEW);
               parameter.setCaption(ResManager.loadKDString("扩展应用", "BizAppListPlugin_51", "bos-devportal-plugin", new Object[0]));
            } else if ("EDIT".equals(status)) {
               hasPermission = AppUtils.checkPagePermission("bos_devportal_bizapplist", "4715a0df000000ac");
               parameter.setStatus(OperationStatus.EDIT);
               parameter.setCaption(ResManager.loadKDString("修改应用", "BizAppListPlugin_39", "bos-devportal-plugin", new Object[0]));
               parameter.setPkId(bizAppId);
            }

            if (!hasPermission) {
               this.getView().showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。", "BizAppListPlugin_37", "bos-devportal-plugin", new Object[0]));
            } else {
               CloseCallBack callBack = new CloseCallBack(this, "appWindowClose");
               parameter.setCloseCallBack(callBack);
               this.getPageCache().put("bizcloudid", bizCloudId);
               this.getView().showForm(parameter);
            }
         } else {
            this.getView().showTipNotification(ResManager.loadKDString("该应用只允许扩展1次。", "BizAppListPlugin_52", "bos-devportal-plugin", new Object[0]));
         }

      }
   }

   /**
    * The extension view opens only when the app has a parent or at least one app names it as
    * parent. Otherwise the user is told that no extensions exist.
    */
   private void view_app(JSONObject arg) {
      String bizAppId = (String)arg.get("bizappid");
      String parentid = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false).getParentId();
      QFilter[] filters = new QFilter[]{new QFilter("parentid", "=", bizAppId)};
      boolean hasExtensionApp = QueryServiceHelper.exists("bos_devportal_bizapp", filters);
      if (StringUtils.isBlank(parentid) && !hasExtensionApp) {
         this.getView().showMessage(ResManager.loadKDString("当前应用暂无扩展应用。", "BizAppListPlugin_53", "bos-devportal-plugin", new Object[0]));
      } else {
         FormShowParameter parameter = new FormShowParameter();
         parameter.setFormId("bos_devp_bizappview");
         parameter.getOpenStyle().setShowType(ShowType.Modal);
         parameter.setCustomParam("bizappid", bizAppId);
         CloseCallBack callBack = new CloseCallBack(this, "viewcallback");
         parameter.setCloseCallBack(callBack);
         this.getView().showForm(parameter);
      }
   }

   /**
    * One RESET_APPPAGE action carries everything the client needs to switch to the target: both
    * ids, all clouds, the target cloud's apps and the cloud's name.
    */
   private void markTargetAPP(String bizCloudId, String bizAppId) {
      JSONArray cloudItems = this.listCloudData();
      JSONArray appItems = this.listAppData(bizCloudId);
      String bizCloudName = DevportalUtil.getBizCloudNameById(bizCloudId);
      JSONObject data = new JSONObject();
      data.put("bizappid", bizAppId);
      data.put("bizcloudid", bizCloudId);
      data.put("clouditems", cloudItems);
      data.put("appitems", appItems);
      data.put("bizcloudname", bizCloudName);
      this.getView().getService(IClientViewProxy.class).addAction("RESET_APPPAGE", data);
   }

   /**
    * Import needs its own page permission. The cloud id is cached so the install callbacks can
    * refresh that cloud's apps, and the log entry is written when the install form opens.
    */
   private void importApp(JSONObject arg) {
      boolean hasPermission = AppUtils.checkPagePermission("bos_devportal_bizapplist", "4730fc9f000003ae");
      if (!hasPermission) {
         this.getView().showMessage(ResManager.loadKDString("没有导入权限，请先添加导入权限后再试。", "BizAppListPlugin_54", "bos-devportal-plugin", new Object[0]));
      } else {
         // toString() requires "bizcloudid" to be present in the click arguments.
         String bizCloudId = arg.get("bizcloudid").toString();
         this.getPageCache().put("bizcloudid", bizCloudId);
         FormShowParameter parameter = new FormShowParameter();
         parameter.setCustomParam("bizcloudid", bizCloudId);
         parameter.setFormId("bos_devp_installapp");
         parameter.getOpenStyle().setShowType(ShowType.Modal);
         CloseCallBack callBack = new CloseCallBack(this, "installappCallBack");
         parameter.setCloseCallBack(callBack);
         this.getView().showForm(parameter);
         AppUtils.addLog("bos_devportal_bizapp", ResManager.loadKDString("导入", "BizAppListPlugin_55", "bos-devportal-plugin", new Object[0]), ResManager.loadKDString("导入业务应用", "BizAppListPlugin_56", "bos-devportal-plugin", new Object[0]));
      }
   }

   /**
    * Pushes the given cloud's apps as an ASYNC_LIST action.
    */
   private void importAppCallBack(String bizCloudId) {
      this.refreshCloudList("appdata", this.listAppData(bizCloudId), "ASYNC_LIST");
   }

   /**
    * Export checks the export page permission, then ownership, then Git permission. Only then does
    * the export wizard open, with its result going to "madeappdeploycallback".
    */
   private void exportApp(JSONObject arg) {
      boolean hasPermission = AppUtils.checkPagePermission("bos_devportal_bizapplist", "4730fc9f000004ae");
      if (!hasPermission) {
         this.getView().showMessage(ResManager.loadKDString("没有导出权限，请先添加导出权限后再试。", "BizAppListPlugin_57", "bos-devportal-plugin", new Object[0]));
      } else {
         String bizAppId = (String)arg.get("bizappid");
         if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
         } else {
            Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, "", "app");
            boolean success = (Boolean)per.get("success");
            if (!success) {
               this.getView().showTipNotification((String)per.get("message"));
            } else {
               FormShowParameter parameter = new FormShowParameter();
               parameter.getOpenStyle().setShowType(ShowType.Modal);
               parameter.setFormId("bos_devp_madeapppack_inh");
               parameter.setCaption(ResManager.loadKDString("应用导出向导", "BizAppListPlugin_58", "bos-devportal-plugin", new Object[0]));
               parameter.setCustomParam("bizappid", bizAppId);
               CloseCallBack callBack = new CloseCallBack(this, "madeappdeploycallback");
               parameter.setCloseCallBack(callBack);
               this.getView().showForm(parameter);
               AppUtils.addLog("bos_devportal_bizapp", ResManager.loadKDString("导出", "BizAppListPlugin_59", "bos-devportal-plugin", new Object[0]), ResManager.loadKDString("导出业务应用", "BizAppListPlugin_60", "bos-devportal-plugin", new Object[0]));
            }
         }
      }
   }

   /**
    * The metadata check needs the app edit permission and at least one app in the chosen cloud.
    */
   private void goto_checkingPlugin(JSONObject arg) {
      boolean hasPermission = AppUtils.checkPagePermission("bos_devportal_bizapplist", "4715a0df000000ac");
      if (!hasPermission) {
         this.getView().showMessage(ResManager.loadKDString("没有“业务应用”的修改权限，请先添加修改权限后再试。", "BizAppListPlugin_61", "bos-devportal-plugin", new Object[0]));
      } else {
         String cloudId = arg.getString("bizcloudid");
         QFilter qCloudId = new QFilter("bizcloud", "=", cloudId);
         QFilter[] filters = new QFilter[]{qCloudId};
         DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id", filters);
         if (apps.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前业务云下没有应用，请换个业务云进行体检", "BizAppListPlugin_62", "bos-devportal-plugin", new Object[0]), 3000);
         } else {
            // The check tab's id is "checkplugin" plus the parent page id, so each parent page has
            // at most one check tab. A new tab opens in the parent's "tabap" container. An
            // existing tab gets the new cloud id, is refreshed and is brought to the front.
            String checkPluginId = "checkplugin" + this.getView().getParentView().getPageId();
            IFormView checkPluginView = this.getView().getView(checkPluginId);
            if (checkPluginView == null) {
               IFormView view = this.getView();
               IFormView parentView = view.getParentView();
               FormShowParameter parameter = new FormShowParameter();
               parameter.getOpenStyle().setTargetKey("tabap");
               parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
               parameter.setFormId("bos_devp_metadatacheck");
               parameter.setCaption(ResManager.loadKDString("开发体检", "BizAppListPlugin_63", "bos-devportal-plugin", new Object[0]));
               parameter.setPageId(checkPluginId);
               parameter.setCustomParam("bizcloudid", cloudId);
               parentView.showForm(parameter);
               parentView.activate();
               view.sendFormAction(parentView);
            } else {
               FormShowParameter parameter = checkPluginView.getFormShowParameter();
               parameter.setCustomParam("bizcloudid", cloudId);
               checkPluginView.activate();
               checkPluginView.updateView();
               this.getView().sendFormAction(checkPluginView);
            }

         }
      }
   }
}
