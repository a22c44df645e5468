package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Types;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.devportal.business.hosting.SVNCodeHostingServiceImpl;
import kd.bos.devportal.business.hosting.SvnOperationUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.SVNManageUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.list.BizCustomList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Style;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IFormDesignService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.GitLockAppUtil;
import kd.bos.servicehelper.util.GitPermissionUtil;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.url.UrlService;
import kd.bos.util.ExceptionUtils;

/**
 * Plugin behind the developer portal page list. The custom list sends operation keys to itemClick,
 * dialogs report back through closedCallBack, and confirm boxes report back through
 * confirmCallBack. A value a later callback needs is parked in the page cache under one of the
 * keys below, then read back and mostly removed by the matching handler.
 */
public class BizPageListPlugin extends AbstractFormPlugin implements IConfirmCallBack {
    private static final Log log = LogFactory.getLog(BizPageListPlugin.class);

    private static final String PAGETYPE = "PAGE_TYPE";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String FORBIDDENFORMCALLBACK = "forbiddenFormCallBack";
    private static final String ENABLEFORMCALLBACK = "enableFormCallBack";
    private static final String KEY_BIZFORMID = "bizformid";
    private static final String KEY_MASTERID = "masterid";
    private static final String KEY_BIZENTITYID = "bizentityid";
    private static final String KEY_BIZUNITID = "bizunitid";
    private static final String KEY_BIZAPPID = "bizappid";
    private static final String DEVICEFILTER = "devicefilter";
    private static final String MODELTYPEFILTER = "modeltypefilter";
    private static final String PAGEATTRIBUTEFILTER = "pageattributefilter";
    private static final String BOS_FORMMETA = "bos_formmeta";
    private static final String KEY_ENABLED = "enabled";
    private static final String DEVICEGROUP = "deviceGroup";
    private static final String PAGEITEMPAGEGROUP = "pageItemPageGroup";
    private static final String SORTBIZPAGEGROUP = "SortBizPageGroup";
    private static final String PAGENUMBER = "pagenumber";
    private static final String PROJECTURL = "projecturl";
    private static final String KEY_GITURL = "giturl";
    private static final String GITREPOSITORY = "gitrepository";
    private static final String PERSONALGITREPOSITORY = "personalgitrepository";
    private static final String USERNAME = "username";
    private static final String P = "password";
    private static final String GITOPERATEKEY = "gitoperatekey";
    private static final String SVNOPERATEKEY = "svnoperatekey";
    private static final String GITOPERATEID = "gitoperateid";
    private static final String GITOPERATETYPE = "gitoperatetype";
    private static final String UNITWINDOWCLOSE = "unitWindowClose";
    private static final String INHERITPAGEWINDOWCLOSE = "inheritPageWindowClose";
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_MESSAGE = "message";
    private static final String GITMSG = "gitmsg";
    private static final String ISCHECKED = "ischecked";
    private static final String BIZID = "bizid";
    private static final String SVNMSG = "svnmsg";
    private static final String FORMID = "formid";
    private static final String KEY_NUMBER = "number";
    private static final String APPID = "appid";
    private static final String BIZAPPIDS = "bizappids";
    private static final String UNITID = "unitid";
    private static final String CURRENTAPPID = "currentappid";
    private static final String APPTYPE = "apptype";
    private static final String ISCOLLECTION = "iscollection";
    private static final String BIZAPPID = "bizAppId";
    private static final String REFRESH_UNIT_LIST = "REFRESH_UNIT_LIST";
    private static final String JSESSIONID = "jsessionid";
    private static final String KEY_SOURCE = "source";
    private static final String KEY_SCRIPT = "script";
    private static final String PAGEID = "pageid";
    private static final String BIZ_CLOUDID = "bizcloudid";
    private static final String BIZPAGEID = "bizpageid";
    private static final String BIZUNITID = "bizUnitId";
    private static final String REFRESH_IMPORTPAGE_LIST = "REFRESH_IMPORTPAGE_LIST";
    private static final String BOS_DEVPORTAL_BIZPAGELIST = "bos_devportal_bizpagelist";
    private static final String SELECTEDUNIT = "selectedUnit";
    private static final String DEVTYPE = "devtype";
    private static final String ALLFORMMODEL = "AllFormModel";
    private static final String MODELTYPE = "modeltype";
    private static final String IS_COLLECTION = "isCollection";
    private static final String ENTITYID = "entityid";
    private static final String DEVPORTAL = "devportal";
    private static final String BIZNAME = "bizname";
    private static final String BIZNUMBER = "biznumber";
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    private static final String BIZCLOUDID = "bizCloudId";
    private static final String APPPAGEID = "apppageid";
    private static final String ID_NAME = "id,name";
    private static final String BOS_DEVPORTAL_UNITRELFORM = "bos_devportal_unitrelform";
    private static final String PAGELISTPAGEID = "pagelistpageid";
    private static final String BIZAPP = "bizapp";
    private static final String BOS_DEVPORTAL_SHORTCUT = "bos_devportal_shortcut";
    private static final String FORMNAME = "formname";
    private static final String SAVE_JSESSION_ID = "SAVE_JSESSION_ID";
    private static final String BIZAPPNUMBER = "bizappnumber";
    private static final String ISEXTENDED = "isextended";
    private static final String ISINHERIT = "isinherit";

    /**
     * Static, so once getOrCreateDesignService creates it on first use, every instance of this
     * plugin shares it.
     */
    private static IFormDesignService formDesignService;

    //可以做编辑操作的Key，需要排除生产环境
    private static List<String> editOp = new ArrayList<String>(10);

    static {
        // itemClick refuses every key in this list in a production environment. Keys not listed
        // here, such as deletepage, are checked inside their own handler.
        editOp.add("addnewunit");
        editOp.add("editunit");
        editOp.add("deleteunit");
        editOp.add("addnewpage");
        editOp.add("importpage");
        editOp.add("fastinherit");
        editOp.add("inherit");
        editOp.add("copypage");
        editOp.add("layout");
        editOp.add("extend_EA");
        editOp.add("codemanage");
        editOp.add("svnoperate");
        editOp.add("gitoperate");
        editOp.add("deleteappsource");
    }

    @Override
    public void registerListener(EventObject e) {
        BizCustomList pageList = (BizCustomList) this.getView().getControl("bizcustomlistap");
        pageList.addCustomListListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The opener must supply isneedguide as a Boolean; it is unboxed in the test below.
        Boolean isNeedGuide = (Boolean) parameter.getCustomParam("isneedguide");
        if (!isNeedGuide) {
            return;
        }
        // The guide shows only on a user's first visit to this list. The flag is written right
        // after the guide action is queued, so later visits skip it.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        Boolean isFirstLogin = DevportalUtil.isFirstLogin(userId, BOS_DEVPORTAL_BIZPAGELIST);
        if (isFirstLogin) {
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            Map<String, Object> guideItems = this.getPageListGuideData();
            proxy.addAction("showGuide", guideItems);
            DevportalUtil.updateFirstLoginFlag(userId, BOS_DEVPORTAL_BIZPAGELIST);
        }
    }

    /**
     * 获取引导页数据
     *
     * @return 引导页数据
     */
    private Map<String, Object> getPageListGuideData() {
        // Guide bubbles point at elements of this page, so each step carries this page id along
        // with its element key: bizUnits, pageCard or collectedPage.
        String domPageId = this.getView().getPageId();
        Map<String, Object> guideItemsData = new HashMap<String, Object>();
        List<Map<String, Object>> guideItems = new ArrayList<Map<String, Object>>();

        // 第一步引导内容
        Map<String, Object> guideItemFirst = DevportalUtil.getGuideItemData("/images/pc/emotion/guide_function.png",
                ResManager.loadKDString("功能分组", "BizPageListPlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]),
                ResManager.loadKDString("您可以自行创建功能分组，以便更好的组织应用内的资源", "BizPageListPlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]),
                "2", -41, -8, domPageId, "bizUnits", 3, "", 15, 0, 0, 1);
        // Steps are shown in the order they are added to guideItems.
        guideItems.add(guideItemFirst);
        // 第二步引导内容
        Map<String, Object> guideItemSecond = DevportalUtil.getGuideItemData("/images/pc/emotion/guide_resource.png",
                ResManager.loadKDString("资源卡片", "BizPageListPlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]),
                ResManager.loadKDString("每张卡片代表一张页面", "BizPageListPlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]),
                "2", -32, -6, domPageId, "pageCard", 3, "", 15, 0, 60, 1);
        guideItems.add(guideItemSecond);
        // 第三步引导内容
        Map<String, Object> guideItemThird = DevportalUtil.getGuideItemData("/images/pc/emotion/guide_tools_100_100.png",
                ResManager.loadKDString("资源卡片工具栏", "BizPageListPlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0]),
                ResManager.loadKDString("包含卡片对应的资源进行各种操作", "BizPageListPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]),
                "2", -120, -10,
                domPageId, "collectedPage", 3,
                "", 15, 0, 86, 1);
        guideItems.add(guideItemThird);

        // The step list goes to the client under the key guideItems.
        guideItemsData.put("guideItems", guideItems);
        return guideItemsData;
    }


    /**
     * 确认回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The first three callbacks act only on Yes. The conflict, unit-test and enable/disable
        // handlers get every result and test it themselves, so a No still reaches them.
        if ("unitDeleteCallBack".equals(messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.handleUnitDeleteConfirmCallBack();
        } else if ("svnOperateCallBack".equals(messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.handleSvnOperateConfirmCallBack();
        } else if ("gitOperateCallBack".equals(messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.handleGitOperateConfirmCallBack();
        } else if ("gitConflictCallBack".equals(messageBoxClosedEvent.getCallBackId())) {
            this.handleGitConflictConfirmCallBack(messageBoxClosedEvent);
        } else if ("deletepageunittest".equals(messageBoxClosedEvent.getCallBackId())) {
            this.handleDeletePageUnitTestConfirmCallback(messageBoxClosedEvent);
        } else if ("enableFormCallBack".equals(messageBoxClosedEvent.getCallBackId()) || FORBIDDENFORMCALLBACK.equals(messageBoxClosedEvent.getCallBackId())) {
            this.handleEnableOrForbiddenFormConfirmCallBack(messageBoxClosedEvent);
        }
    }

    // 启用或禁用表单
    private void handleEnableOrForbiddenFormConfirmCallBack(MessageBoxClosedEvent event) {
        // Acts only on Yes. Every value comes from the page cache, where publishForm stored all
        // eight of them before showing the confirm box.
        if (MessageBoxResult.Yes.equals(event.getResult())) {
            String formId = this.getPageCache().get(KEY_BIZFORMID);
            String bizMasterId = this.getPageCache().get(KEY_MASTERID);
            String bizEntityId = this.getPageCache().get(KEY_BIZENTITYID);
            String bizUnitId = this.getPageCache().get(KEY_BIZUNITID);
            String bizAppId = this.getPageCache().get(KEY_BIZAPPID);
            String deviceFilter = this.getPageCache().get(DEVICEFILTER);
            String modelTypeFilter = this.getPageCache().get(MODELTYPEFILTER);
            String pageAttributeFilter = this.getPageCache().get(PAGEATTRIBUTEFILTER);
            // The form and its entity metadata are switched together so their two enabled flags
            // stay equal.
            DynamicObject formObject = BusinessDataServiceHelper.loadSingle(formId, BOS_FORMMETA);
            DynamicObject entityObject = BusinessDataServiceHelper.loadSingle(bizEntityId, "bos_entitymeta");
            if ("enableFormCallBack".equals(event.getCallBackId())) {
                formObject.set(KEY_ENABLED, Boolean.TRUE);
                entityObject.set(KEY_ENABLED, Boolean.TRUE);
            } else if (FORBIDDENFORMCALLBACK.equals(event.getCallBackId())) {
                formObject.set(KEY_ENABLED, Boolean.FALSE);
                entityObject.set(KEY_ENABLED, Boolean.FALSE);
            }
            SaveServiceHelper.update(formObject);
            SaveServiceHelper.update(entityObject);
            // The runtime rebuild follows both saves and is keyed by the master id cached at
            // confirm time.
            MetadataDao.rebuildRuntimeMetaById(bizMasterId);
            String formNumber = formObject.getString(KEY_NUMBER);
            // The log type is PageEnable for both enabling and disabling.
            this.writeLog(formId, formNumber, MetaLogType.PageEnable);
            // Only the form, master and entity ids are cleared here. The unit, app and filter
            // values stay in the cache.
            this.getPageCache().remove(KEY_BIZFORMID);
            this.getPageCache().remove(KEY_MASTERID);
            this.getPageCache().remove(KEY_BIZENTITYID);

            JSONObject arg = new JSONObject();
            arg.put(KEY_BIZUNITID, bizUnitId);
            arg.put(KEY_BIZAPPID, bizAppId);
            // The filters are forwarded only as a complete set of three. If any one is blank,
            // listPage gets none of them.
            if (StringUtils.isNotBlank(deviceFilter) && StringUtils.isNotBlank(modelTypeFilter) && StringUtils.isNotBlank(pageAttributeFilter)) {
                arg.put(DEVICEGROUP, deviceFilter);
                arg.put(PAGEITEMPAGEGROUP, modelTypeFilter);
                arg.put(SORTBIZPAGEGROUP, pageAttributeFilter);
            }
            if (ENABLEFORMCALLBACK.equals(event.getCallBackId())) {
                this.getView().showMessage(ResManager.loadKDString("表单启用成功。", "BizPageListPlugin_78", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            } else if (FORBIDDENFORMCALLBACK.equals(event.getCallBackId())) {
                this.getView().showMessage(ResManager.loadKDString("表单禁用成功。", "BizPageListPlugin_79", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            }
            this.listPage(arg);
        }
    }

    // 删除页面单元测试数据确认框的回调处理
    private void handleDeletePageUnitTestConfirmCallback(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The page number is removed before the answer is tested, so a No also clears it from the
        // cache.
        String pageNumber = this.getPageCache().get(PAGENUMBER);
        this.getPageCache().remove(PAGENUMBER);
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // Deletes every ide_unit_test_detail row whose object id equals the page number.
            QFilter[] filters = new QFilter[]{new QFilter("txt_object_id", "=", pageNumber)};
            DeleteServiceHelper.delete("ide_unit_test_detail", filters);
        }
    }

    //处理代码托管冲突信息
    private void handleGitConflictConfirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // On Yes, the stored repository settings and credentials go to the gitresolve dialog,
            // whose close is reported under gitpushcallback.
            String projectURL = this.getPageCache().get(PROJECTURL);
            String gitUrl = this.getPageCache().get(KEY_GITURL);
            String gitRepository = this.getPageCache().get(GITREPOSITORY);
            String gitbranch = this.getPageCache().get("gitbranch");
            String gitrootpath = this.getPageCache().get("gitrootpath");
            String bizAppId = this.getPageCache().get(KEY_BIZAPPID);
            String personalGitRepository = this.getPageCache().get(PERSONALGITREPOSITORY);
            String arr = this.getPageCache().get("arr");
            String userName = this.getPageCache().get(USERNAME);
            String passWord = this.getPageCache().get(P);

            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("bos_devp_gitresolve");
            parameter.setCloseCallBack(new CloseCallBack(this, "gitpushcallback"));
            parameter.setCustomParam(KEY_GITURL, gitUrl);
            parameter.setCustomParam(GITREPOSITORY, gitRepository);
            parameter.setCustomParam("gitbranch", gitbranch);
            parameter.setCustomParam("gitrootpath", gitrootpath);
            parameter.setCustomParam(KEY_BIZAPPID, bizAppId);
            parameter.setCustomParam(PERSONALGITREPOSITORY, personalGitRepository);
            parameter.setCustomParam(PROJECTURL, projectURL);
            parameter.setCustomParam("filearr", arr);
            parameter.setCustomParam(USERNAME, userName);
            parameter.setCustomParam(P, passWord);
            this.getView().showForm(parameter);

            // The credentials and repository values are removed once the dialog is open. Branch,
            // root path and app id stay in the cache.
            this.getPageCache().remove(PROJECTURL);
            this.getPageCache().remove(KEY_GITURL);
            this.getPageCache().remove(GITREPOSITORY);
            this.getPageCache().remove(PERSONALGITREPOSITORY);
            this.getPageCache().remove("arr");
            this.getPageCache().remove(USERNAME);
            this.getPageCache().remove(P);
        } else {
            // Any answer but Yes only reports the conflict. commit, push and update each prefix
            // their own failure text; revert adds no prefix.
            String errorMsg = null;
            String operateKey = this.getPageCache().get(GITOPERATEKEY);
            switch (operateKey) {
                case "commit":
                    errorMsg = ResManager.loadKDString("提交失败", "BizPageListPlugin_71", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                    break;
                case "push":
                    errorMsg = ResManager.loadKDString("推送失败", "BizPageListPlugin_72", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                    break;
                case "update":
                    errorMsg = ResManager.loadKDString("更新失败", "BizPageListPlugin_73", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                    break;
                case "revert":
                    errorMsg = "";
                    break;
                default:
                    break;
            }
            errorMsg = errorMsg + ResManager.loadKDString("仓库存在冲突。", "BizPageListPlugin_74", BOS_DEVPORTAL_PLUGIN, new Object[0]);
            this.getView().showErrorNotification(errorMsg);
        }
    }

    /**
     * 删除确认回调处理方法
     */
    private void handleUnitDeleteConfirmCallBack() {
        String bizUnitId = this.getPageCache().get(KEY_BIZUNITID);
        this.getPageCache().remove(KEY_BIZUNITID);
        // deleteUnit reads the app id from the page cache itself. So KEY_BIZAPPID is removed only
        // after it returns; removing it earlier would leave deleteUnit without an app.
        this.deleteUnit(bizUnitId);

        String bizAppId = this.getPageCache().get(KEY_BIZAPPID);
        this.getPageCache().remove(KEY_BIZAPPID);
        JSONArray array = DevportalUtil.getUnitListData(bizAppId);
        JSONObject data = new JSONObject();
        data.put(KEY_BIZUNITID, bizUnitId);
        data.put("items", array);
        this.getView().getService(IClientViewProxy.class).addAction("DELETE_UNIT", data);
        this.getView().getService(IClientViewProxy.class).addAction("RESET_RESOURCEFILTER", new JSONArray());
    }

    //SVN操作提示弹窗处理方法
    private void handleSvnOperateConfirmCallBack() {
        // svninfo must be in the cache as JSON. It is removed before the operation starts.
        JSONObject svnInfo = JSONObject.parseObject(this.getPageCache().get("svninfo"));
        String id = svnInfo.getString("svnoperateid");
        String type = svnInfo.getString("svnoperatetype");
        String operateKey = svnInfo.getString("svnoperatekey");
        String sessionId = svnInfo.getString("svnoperatesessionid");
        this.getPageCache().remove("svninfo");
        // Passes false for isChecked, whereas the SVN login callback forwards the user's choice.
        SvnOperationUtil.beforeSvnOperate(operateKey, id, type, sessionId, false, this);
    }

    //代码托管弹窗处理方法
    private void handleGitOperateConfirmCallBack() {
        // gitinfo must be in the cache as JSON. It is removed before the operation starts.
        JSONObject gitInfo = JSONObject.parseObject(this.getPageCache().get("gitinfo"));
        String id = gitInfo.getString("gitoperateid");
        String type = gitInfo.getString("gitoperatetype");
        String operateKey = gitInfo.getString("gitoperatekey");
        String sessionId = gitInfo.getString("gitoperatesessionid");
        this.getPageCache().remove("gitinfo");
        GitOperationUtil.beforeGitOperate(operateKey, id, type, sessionId, this);
    }


    /**
     * Dispatches on the action id given to each CloseCallBack in this class. Some branches also
     * require return data, so closing those dialogs without a result does nothing.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        if (UNITWINDOWCLOSE.equals(e.getActionId()) && e.getReturnData() != null) {
            this.handleUnitWindowClose(e);
        } else if ("newPageWindowClose".equals(e.getActionId())) {
            this.handleNewPageWindowClose(e);
        } else if ("insert_page".equals(e.getActionId())) {
            this.handleInsertPage();
        } else if ("importpagecallback".equals(e.getActionId())) {
            this.handleImportPageCallback(e);
        } else if ("exportsourcecallback".equals(e.getActionId())) {
            this.handleExportSourceCallback(e);
        } else if ("movepagecallback".equals(e.getActionId())) {
            this.handleMovePageCallback(e);
        } else if ("copypagecallback".equals(e.getActionId())) {
            // Copy and inherit share one handler and differ only in the success text.
            String successMsg = ResManager.loadKDString("页面复制成功。", "BizPageListPlugin_9", BOS_DEVPORTAL_PLUGIN, new Object[0]);
            this.handleCopyPageCallback(e, successMsg);
        } else if ("viewcallback".equals(e.getActionId())) {
            this.handleViewCallback(e);
        } else if ("sourceDeleteCallBack".equals(e.getActionId())) {
            this.handleSourceDeleteCallBack(e);
        } else if ("pageDeleteCallBack".equals(e.getActionId())) {
            this.handlePageDeleteCallBack(e);
        } else if (INHERITPAGEWINDOWCLOSE.equals(e.getActionId())) {
            String s = ResManager.loadKDString("页面继承成功。", "BizPageListPlugin_13", BOS_DEVPORTAL_PLUGIN, new Object[0]);
            this.handleCopyPageCallback(e, s);
        } else if ("fastInheritCallBack".equals(e.getActionId())) {
            this.handleFastInheritCallBack(e);
        } else if ("layoutPageWindowClose".equals(e.getActionId())) {
            this.handleLayoutPageWindowClose(e);
        } else if ("pringPageWindowClose".equals(e.getActionId())) {
            this.handlePrintPageWindowClose(e);
        } else if ("svnlogincallback".equals(e.getActionId())) {
            this.handleSvnLoginCallback(e);
        } else if ("svncheckincallback".equals(e.getActionId())) {
            this.handleSvnCheckInCallback(e);
        } else if ("gitlogincallback".equals(e.getActionId()) && e.getReturnData() != null) {
            this.handleGitLoginCallback(e);
        } else if ("gitcommitcallback".equals(e.getActionId()) && e.getReturnData() != null) {
            this.handleGitCommitCallback(e);
        } else if ("gitupdatecallback".equals(e.getActionId()) && e.getReturnData() != null) {
            this.handleGitUpdateCallback(e);
        } else if ("extendPageWindowClose".equals(e.getActionId())) {
            this.handleExtendPageWindowClose(e);
        } else if ("refreshpagelistcallback".equals(e.getActionId()) && e.getReturnData() != null) {
            this.handleRefreshPageCallBack(e);
        }
    }

    //导出源文件弹窗回调自定义提示信息
    private void handleExportSourceCallback(ClosedCallBackEvent event) {
        String message = (String) event.getReturnData();
        // Only the exact string EXPORT_SUCCESS produces a notice, shown for 1000 ms. Any other
        // result, or null, is silent.
        if (StringUtils.isNotBlank(message) && "EXPORT_SUCCESS".equals(message)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "BizPageListPlugin_7", BOS_DEVPORTAL_PLUGIN, new Object[0]), 1000);
        }
    }

    //自定义页面扩展操作弹出框回调方法
    private void handleExtendPageWindowClose(ClosedCallBackEvent event) {
        Map<String, Object> map = (Map) event.getReturnData();
        // A true success locates the new page using the map's data entry; a false success shows
        // the map's message.
        if (map != null && map.get(KEY_SUCCESS) != null) {
            if ((Boolean) map.get(KEY_SUCCESS)) {
                //locate position
                JSONObject data = (JSONObject) map.get("data");
                DevportalUtil.locateResourcePos(data, this.getView(), "page");
            } else {
                this.getView().showErrorNotification(map.get(KEY_MESSAGE).toString());
            }
        }
    }

    //资源卡片刷新
    private void handleRefreshPageCallBack(ClosedCallBackEvent event) {
        // Reached after the lock dialog closes; lockForm cached the app, the unit and the three
        // filters. The filters are removed here, while app and unit stay.
        String bizappid = this.getPageCache().get(KEY_BIZAPPID);
        String bizunitid = this.getPageCache().get(KEY_BIZUNITID);
        String SortBizPageGroup = this.getPageCache().get(SORTBIZPAGEGROUP);
        String deviceGroup = this.getPageCache().get(DEVICEGROUP);
        String pageItemPageGroup = this.getPageCache().get(PAGEITEMPAGEGROUP);
        this.getPageCache().remove(SORTBIZPAGEGROUP);
        this.getPageCache().remove(DEVICEGROUP);
        this.getPageCache().remove(PAGEITEMPAGEGROUP);
        JSONObject arg = new JSONObject();
        arg.put(KEY_BIZUNITID, bizunitid);
        arg.put(KEY_BIZAPPID, bizappid);
        if (StringUtils.isNotBlank(SortBizPageGroup) && StringUtils.isNotBlank(deviceGroup) && StringUtils.isNotBlank(pageItemPageGroup)) {
            arg.put(SORTBIZPAGEGROUP, SortBizPageGroup);
            arg.put(DEVICEGROUP, deviceGroup);
            arg.put(PAGEITEMPAGEGROUP, pageItemPageGroup);
        }
        this.listPage(arg);
    }


    //git更新弹窗回调方法
    private void handleGitUpdateCallback(ClosedCallBackEvent event) {
        // Return data is a JSONObject. gitmsg is passed in the position where beforeGitOperate
        // takes the session id.
        JSONObject result = (JSONObject) event.getReturnData();
        String gitOperateKey = result.getString(GITOPERATEKEY);
        String gitOperateId = result.getString(GITOPERATEID);
        String gitOperateType = result.getString(GITOPERATETYPE);
        String gitmsg = result.getString(GITMSG);
        GitOperationUtil.beforeGitOperate(gitOperateKey, gitOperateId, gitOperateType, gitmsg, this);
    }


    //git登录弹窗回调方法
    private void handleGitLoginCallback(ClosedCallBackEvent event) {
        // Return data arrives as a JSON string. The Git operation runs first with the entered
        // credentials.
        JSONObject sourceMsg = JSONObject.parseObject((String) event.getReturnData());
        String userName = sourceMsg.getString(USERNAME);
        String passWord = sourceMsg.getString(P);
        String sessionId = sourceMsg.getString(GITMSG);
        String gitUrl = sourceMsg.getString(KEY_GITURL);
        String gitOperateKey = sourceMsg.getString(GITOPERATEKEY);
        String gitOperateId = sourceMsg.getString(GITOPERATEID);
        String gitOperateType = sourceMsg.getString(GITOPERATETYPE);
        String gitRepository = sourceMsg.getString(GITREPOSITORY);
        String gitBranch = sourceMsg.getString("gitbranch");
        String gitRootpath = sourceMsg.getString("gitrootpath");
        String bizAppId = sourceMsg.getString(KEY_BIZAPPID);
        String personalGitRepository = sourceMsg.getString(PERSONALGITREPOSITORY);
        GitOperationUtil.gitOperate(bizAppId, gitUrl, gitRepository, gitBranch, gitRootpath, personalGitRepository, userName, passWord, gitOperateKey, gitOperateId, gitOperateType, this);

        // ischecked must be present. Only when it is true is the session id sent to the client.
        Boolean isChecked = sourceMsg.getBoolean(ISCHECKED);
        if (isChecked) {
            JSONObject saveGitMsg = new JSONObject();
            saveGitMsg.put("sessionid", sessionId);
            this.getView().getService(IClientViewProxy.class).addAction("SAVE_GIT_SESSIONID", saveGitMsg);
        }
    }


    //SVN CheckIn弹窗回调方法
    private void handleSvnCheckInCallback(ClosedCallBackEvent event) {
        // A null return means nothing was submitted, and the method does nothing.
        JSONObject returnMsg = JSONObject.parseObject((String) event.getReturnData());
        if (returnMsg != null) {
            String bizId = this.getPageCache().get(BIZID);
            String bizAppId = this.getPageCache().get(KEY_BIZAPPID);
            String checkinType = this.getPageCache().get("checkintype");

            String svnMsg = this.getPageCache().get(SVNMSG);
            boolean isChecked = Boolean.parseBoolean(this.getPageCache().get(ISCHECKED));
            // Credentials come from the session named by svnmsg, not from the dialog. The stored
            // password is encrypted and is decoded below.
            SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(svnMsg);

            String userName = sessionDao.getAttribute(USERNAME);
            String passWord = sessionDao.getAttribute(P);
            String annotation = returnMsg.getString("annotation");
            boolean checkinappFlag = (Boolean) returnMsg.get("checkinappflag");
            JSONObject pathMsg = JSONObject.parseObject(this.getPageCache().get("pathmsg"));
            String svnPath = pathMsg.getString("svnpath");
            String localPath = pathMsg.getString("localpath");
            SVNCodeHostingServiceImpl ssi = new SVNCodeHostingServiceImpl();
            try {
                passWord = Encrypters.decode(passWord);
            } catch (Exception passwordException) {
                this.getView().showErrorNotification(passwordException.getMessage());
            }

            //判断该元数据是否被其他用户锁定
            String lockUser = ssi.getLockUser(bizId, checkinType, svnPath, userName, passWord);
            if (StringUtils.isNotBlank(lockUser)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前资源已被", "BizPageListPlugin_15", BOS_DEVPORTAL_PLUGIN, new Object[0]) + lockUser + ResManager.loadKDString("锁定", "BizPageListPlugin_16", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                return;
            }
            this.getPageCache().remove(BIZID);
            this.getPageCache().remove("checkintype");
            this.getPageCache().remove("pathmsg");

            JSONObject checkInReturnMsg = new JSONObject();
            // Only page and script check-ins run. For any other type, an empty result is passed to
            // checkinMsg.
            if (PAGETYPE.equals(checkinType) || "SCRIPT_TYPE".equals(checkinType)) {
                List<String> bizIds = new ArrayList<>();
                bizIds.add(bizId);
                checkInReturnMsg = SVNManageUtil.checkIn(bizAppId, checkinType, svnPath, localPath, userName, passWord, annotation, checkinappFlag, bizIds, null);
            }
            SVNManageUtil.checkinMsg(checkInReturnMsg, svnMsg, this.getView(), isChecked);
            this.getPageCache().remove(SVNMSG);
        }
    }

    //SVN登录弹窗回调方法
    private void handleSvnLoginCallback(ClosedCallBackEvent event) {
        JSONObject sourceMsg = JSONObject.parseObject((String) event.getReturnData());
        if (sourceMsg != null) {
            // The session id comes from the cache; everything else comes from the login dialog.
            String sessionId = this.getPageCache().get(SVNMSG);
            String svnPath = sourceMsg.getString("svnpath");
            String userName = sourceMsg.getString(USERNAME);
            String passWord = sourceMsg.getString(P);
            String operateKey = sourceMsg.getString(SVNOPERATEKEY);
            String id = sourceMsg.getString("svnoperateid");
            String type = sourceMsg.getString("svnoperatetype");
            Boolean isChecked = sourceMsg.getBoolean(ISCHECKED);
            //保存Session
            this.getPageCache().put(USERNAME, userName);
            this.getPageCache().put(P, passWord);
            if (isChecked) {
                JSONObject userInfo = new JSONObject();
                userInfo.put(USERNAME, userName);
                userInfo.put(P, passWord);
                // The session key is derived from the SVN path and session id, so each repository
                // keeps its own login.
                String sessionKey = AppUtils.getSessionKey(svnPath, sessionId);
                SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(sessionId);
                sessionDao.setAttribute(sessionKey, userInfo.toJSONString());

                //同时保存移动端SVN地址的登录信息
                String mobilesvnurl = sourceMsg.getString("mobilesvnurl");
                // When the dialog returns a mobile SVN address, that address gets a copy of the
                // same login under its own key.
                if (mobilesvnurl != null) {
                    String sessionKey2 = AppUtils.getSessionKey(mobilesvnurl, sessionId);
                    sessionDao.setAttribute(sessionKey2, userInfo.toJSONString());
                }
                JSONObject session = new JSONObject();
                session.put(SVNMSG, sessionId);
                this.getView().getService(IClientViewProxy.class).addAction(SAVE_JSESSION_ID, session);
            }

            // svndiff also stores the login under the diff key scheme, derived from old_svnmsg,
            // whether or not ischecked is set.
            if ("svndiff".equals(operateKey)) {
                JSONObject userInfo = new JSONObject();
                userInfo.put(USERNAME, userName);
                userInfo.put(P, passWord);
                String oldsessionId = AppUtils.getSessionIdForSvnDiff(this.getPageCache().get("old_svnmsg"));
                String sessionKey = AppUtils.getSessionKeyForSvnDiff(svnPath, oldsessionId);
                SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(oldsessionId);
                sessionDao.setAttribute(sessionKey, userInfo.toJSONString());
            }

            // An ERROR entry stops here. The operation runs only when there is no error.
            if (StringUtils.isNotBlank(sourceMsg.get("ERROR"))) {
                this.getView().showErrorNotification((String) sourceMsg.get("ERROR"));
            } else {
                SvnOperationUtil.beforeSvnOperate(operateKey, id, type, sessionId, isChecked, this);
            }
        }
    }

    //打印页面弹窗关闭后的方法
    private void handlePrintPageWindowClose(ClosedCallBackEvent event) {
        Map<String, Object> map = (Map) event.getReturnData();
        if (map != null) {
            // The map must hold a Boolean success and a message. App and unit ids are removed
            // here, while the layout handler keeps the app id.
            if ((Boolean) map.get(KEY_SUCCESS)) {
                this.getView().showSuccessNotification(map.get(KEY_MESSAGE).toString());
            } else if (!(Boolean) map.get(KEY_SUCCESS)) {
                this.getView().showErrorNotification(map.get(KEY_MESSAGE).toString());
            }
            String bizUnitId = this.getPageCache().get(KEY_BIZUNITID);
            String bizAppId = this.getPageCache().get(KEY_BIZAPPID);
            this.getPageCache().remove(KEY_BIZUNITID);
            this.getPageCache().remove(KEY_BIZAPPID);
            JSONObject arg = new JSONObject();
            arg.put(KEY_BIZUNITID, bizUnitId);
            arg.put(KEY_BIZAPPID, bizAppId);
            this.listPage(arg);
        }
    }

    //页面转布局操作弹出框回调方法
    private void handleLayoutPageWindowClose(ClosedCallBackEvent event) {
        Map<String, Object> map = (Map) event.getReturnData();
        if (map != null) {
            if ((Boolean) map.get(KEY_SUCCESS)) {
                this.getView().showSuccessNotification(map.get(KEY_MESSAGE).toString());
            } else if (!(Boolean) map.get(KEY_SUCCESS)) {
                this.getView().showErrorNotification(map.get(KEY_MESSAGE).toString());
            }
            // Only the unit id is removed here; the app id stays cached.
            String bizUnitId = this.getPageCache().get(KEY_BIZUNITID);
            String bizAppId = this.getPageCache().get(KEY_BIZAPPID);
            this.getPageCache().remove(KEY_BIZUNITID);
            JSONObject arg = new JSONObject();
            arg.put(KEY_BIZUNITID, bizUnitId);
            arg.put(KEY_BIZAPPID, bizAppId);
            this.listPage(arg);
        }
    }

    //Fast Inherit 弹窗回调方法
    private void handleFastInheritCallBack(ClosedCallBackEvent event) {
        ListSelectedRowCollection rt = (ListSelectedRowCollection) event.getReturnData();
        // Only the first selected row is used. A null or empty selection does nothing.
        if (rt != null && rt.size() > 0) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_fastinheritpage");
            parameter.setCaption(ResManager.loadKDString("创建继承页面", "BizPageListPlugin_14", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam(FORMID, rt.get(0).getPrimaryKeyValue());
            parameter.setCustomParam("name", rt.get(0).getName());
            parameter.setCustomParam(KEY_NUMBER, rt.get(0).getNumber());
            // The app id list was stored as JSON by fastInheritPage and is read back here as a
            // List.
            parameter.setCustomParam(APPID, SerializationUtils.fromJsonStringToList(this.getPageCache().get(BIZAPPIDS), String.class));
            parameter.setCustomParam(UNITID, this.getPageCache().get(UNITID));
            parameter.setCustomParam(CURRENTAPPID, this.getPageCache().get(CURRENTAPPID));
            parameter.setCustomParam(APPTYPE, this.getPageCache().get(APPTYPE));
            CloseCallBack callBack = new CloseCallBack(this, INHERITPAGEWINDOWCLOSE);
            parameter.setCloseCallBack(callBack);
            this.getView().showForm(parameter);

            this.getPageCache().remove(APPID);
            this.getPageCache().remove(UNITID);
            this.getPageCache().remove(CURRENTAPPID);
            this.getPageCache().remove(APPTYPE);
        }
    }

    //页面删除操作弹出框回调方法
    private void handlePageDeleteCallBack(ClosedCallBackEvent event) {
        Map<String, Object> map = (Map) event.getReturnData();
        // Runs only when the confirm dialog returns btn = ok. msg is shown as an error even when
        // success is also set.
        if (map != null && "ok".equals(map.get("btn"))) {
            String msg = (String) map.get("msg");
            String success = (String) map.get(KEY_SUCCESS);
            Boolean isDelGITMetaData = (Boolean) map.get("isdelgitmetadata");
            if (msg != null) {
                this.getView().showErrorNotification(msg);
            }
            String formId = this.getPageCache().get(FORMID);
            // When the dialog asks for Git metadata to be deleted, the credentials it returned are
            // cached for GitOperationUtil before the delete.
            if (isDelGITMetaData != null && isDelGITMetaData) {
                String jsessionid = (String) map.get(JSESSIONID);
                this.getPageCache().put(USERNAME, (String) map.get(USERNAME));
                this.getPageCache().put(P, (String) map.get(P));
                GitOperationUtil.delete("delete", formId, "page", this, jsessionid);
            }
            // Any non-null success string continues. The cached unit, collection flag and app id
            // come from deletePageConfirm.
            if (success != null) {
                String bizUnitId = this.getPageCache().get(KEY_BIZUNITID);
                Boolean isCollection = Boolean.valueOf(this.getPageCache().get(ISCOLLECTION));
                String bizAppId = this.getPageCache().get(BIZAPPID);
                this.getPageCache().remove(FORMID);
                this.getPageCache().remove(ISCOLLECTION);

                AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
                String type = appMeta.getDevType();
                // The log entry is written before deletePage runs, so it is recorded even when
                // deletion reports a failure.
                this.writeLog(formId, null, MetaLogType.PageDelete);

                Map<String, Object> result = DevportalUtil.deletePage(formId, bizUnitId, isCollection, bizAppId, type, PAGETYPE,
                        "bos_formmeta");
                // Failure means a message is present and success is missing or false. The list is
                // then not refreshed.
                if (result != null && result.get(KEY_MESSAGE) != null
                        && (result.get(KEY_SUCCESS) == null || !(Boolean) result.get(KEY_SUCCESS))) {
                    this.getView().showErrorNotification(result.get(KEY_MESSAGE).toString());
                    return;
                }

                // 保存过滤条件刷新页面
                String SortBizPageGroup = this.getPageCache().get(SORTBIZPAGEGROUP);
                String deviceGroup = this.getPageCache().get(DEVICEGROUP);
                String pageItemPageGroup = this.getPageCache().get(PAGEITEMPAGEGROUP);
                this.getPageCache().remove(SORTBIZPAGEGROUP);
                this.getPageCache().remove(DEVICEGROUP);
                this.getPageCache().remove(PAGEITEMPAGEGROUP);

                JSONObject arg = new JSONObject();
                arg.put(KEY_BIZUNITID, bizUnitId);
                arg.put(KEY_BIZAPPID, bizAppId);

                if (StringUtils.isNotBlank(SortBizPageGroup) && StringUtils.isNotBlank(deviceGroup) && StringUtils.isNotBlank(pageItemPageGroup)) {
                    arg.put(SORTBIZPAGEGROUP, SortBizPageGroup);
                    arg.put(DEVICEGROUP, deviceGroup);
                    arg.put(PAGEITEMPAGEGROUP, pageItemPageGroup);
                }
                // For dev type 2, the unit list is also sent to the client after the page list.
                if ("2".equals(type)) {
                    this.listPage(arg);
                    JSONArray array = DevportalUtil.getUnitListData(bizAppId);
                    this.getView().getService(IClientViewProxy.class).addAction("REFRESH_UNIT_LIST", array);
                } else {
                    this.listPage(arg);
                }
                String jSessionId = (String) map.get(JSESSIONID);
                // A non-blank session id is handed back to the client through SAVE_JSESSION_ID.
                if (StringUtils.isNotBlank(jSessionId)) {
                    JSONObject sessionMsg = new JSONObject();
                    sessionMsg.put(SVNMSG, jSessionId);
                    this.getView().getService(IClientViewProxy.class).addAction(SAVE_JSESSION_ID, sessionMsg);
                }

                // A rebuildruntimemeta entry means the delete went through but the rebuild
                // reported a problem. That text is shown as a tip.
                if (result != null && result.get("rebuildruntimemeta") != null) {
                    this.getView().showTipNotification(ResManager.loadKDString("删除成功,存在问题：", "BizPageListPlugin_11", BOS_DEVPORTAL_PLUGIN, new Object[0]) + result.get("rebuildruntimemeta"));
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BizPageListPlugin_12", BOS_DEVPORTAL_PLUGIN, new Object[0]), 1000);
                }
            }
        }
    }

    //源文件删除弹出框回调
    private void handleSourceDeleteCallBack(ClosedCallBackEvent event) {
        Map<String, Object> map = (Map) event.getReturnData();
        if (map != null && "ok".equals(map.get("btn"))) {
            String msg = (String) map.get("msg");
            String success = (String) map.get(KEY_SUCCESS);
            if (msg != null) {
                this.getView().showErrorNotification(msg);
            }
            if (success != null) {
                // source, type, unit and page id were cached by deleteAppSource.
                String source = this.getPageCache().get(KEY_SOURCE);
                String bizUnitId = this.getPageCache().get(KEY_BIZUNITID);
                String bizAppId = this.getPageCache().get(KEY_BIZAPPID);
                String sourceType = this.getPageCache().get("type");
                this.getPageCache().remove(KEY_BIZUNITID);
                this.getPageCache().remove(BIZAPPID);
                this.getPageCache().remove(KEY_SOURCE);
                this.getPageCache().remove("type");

                AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
                String type = metadata.getDevType();

                // source is a JSON array. Page entries are id-flag strings; script entries are
                // plain ids.
                JSONArray sourceInfos = JSONArray.parseArray(source);
                if ("page".equals(sourceType)) {
                    for (int i = 0; i < sourceInfos.size(); i++) {
                        String sourceInfo = sourceInfos.getString(i);
                        // split("-") takes element 0 as the id and element 1 as the collection
                        // flag. For example, "abc-true" gives id "abc" and collected true. Every
                        // page entry must be id, hyphen, flag, and the id itself must not contain
                        // a hyphen.
                        String[] sourceInfoArr = sourceInfo.split("-");
                        String sourceId = sourceInfoArr[0];
                        String sourceCollected = sourceInfoArr[1];
                        Boolean isCollection = Boolean.valueOf(sourceCollected);
                        DevportalUtil.deletePage(sourceId, bizUnitId, isCollection, bizAppId, type, PAGETYPE,
                                "bos_formmeta");

                    }
                } else if (KEY_SCRIPT.equals(sourceType)) {
                    // Scripts are deleted one at a time from ide_pluginscript by id.
                    for (int i = 0; i < sourceInfos.size(); i++) {
                        String sourceId = sourceInfos.getString(i);
                        QFilter[] filter = new QFilter[]{new QFilter("id", "=", sourceId)};
                        DeleteServiceHelper.delete("ide_pluginscript", filter);
                    }
                }

                JSONObject arg = new JSONObject();
                arg.put(KEY_BIZUNITID, bizUnitId);
                arg.put(KEY_BIZAPPID, bizAppId);
                //刷新页面卡片列表
                String deviceGroup = this.getPageCache().get(DEVICEGROUP);
                String pageItemPageGroup = this.getPageCache().get(PAGEITEMPAGEGROUP);
                String SortBizPageGroup = this.getPageCache().get(SORTBIZPAGEGROUP);
                this.getPageCache().remove(SORTBIZPAGEGROUP);
                this.getPageCache().remove(DEVICEGROUP);
                this.getPageCache().remove(PAGEITEMPAGEGROUP);
                // pageId names the card-list view whose entry rows refreshSourceList rewrites. It
                // is left in the cache.
                String pageId = this.getPageCache().get(PAGEID);

                AppMetadata md = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
                String appParentId = md.getParentId();
                refreshSourceList(bizAppId, appParentId, type, bizUnitId, pageId, sourceType, deviceGroup, pageItemPageGroup, SortBizPageGroup);
                // Apps that have a parent also get a fresh unit list.
                if (StringUtils.isNotBlank(appParentId)) {
                    JSONArray array = DevportalUtil.getUnitListData(bizAppId);
                    this.getView().getService(IClientViewProxy.class).addAction("REFRESH_UNIT_LIST", array);
                }

                String jSessionId = (String) map.get(JSESSIONID);
                if (StringUtils.isNotBlank(jSessionId)) {
                    JSONObject sessionMsg = new JSONObject();
                    sessionMsg.put(SVNMSG, jSessionId);
                    this.getView().getService(IClientViewProxy.class).addAction(SAVE_JSESSION_ID, sessionMsg);
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BizPageListPlugin_12", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                // Sends the changes made to the view named by pageId to the client.
                this.getView().sendFormAction(this.getView().getView(pageId));
            }
        }
    }

    //查看层次回调方法
    private void handleViewCallback(ClosedCallBackEvent event) {
        if (event.getReturnData() != null) {
            // Return data is a JSONObject carrying cloud, app, unit and page ids.
            JSONObject positionMsg = (JSONObject) event.getReturnData();
            String bizCloudId = positionMsg.getString(BIZ_CLOUDID);
            String bizAppId = positionMsg.getString(KEY_BIZAPPID);
            String bizUnitId = positionMsg.getString(KEY_BIZUNITID);
            String bizPageId = positionMsg.getString(BIZPAGEID);
            this.markTargetPage(bizCloudId, bizAppId, bizUnitId, bizPageId);
        }
    }

    //页面复制弹窗关闭方法
    private void handleCopyPageCallback(ClosedCallBackEvent e, String msg) {
        Map<String, Object> map = (Map) e.getReturnData();
        if (map != null) {
            // success must be a Boolean. When it is true, the map must carry cloud, app, unit and
            // page ids, since each is read with toString.
            if ((Boolean) map.get(KEY_SUCCESS)) {
                String bizCloudId = map.get(BIZ_CLOUDID).toString();
                String bizAppId = map.get(KEY_BIZAPPID).toString();
                String bizUnitId = map.get(KEY_BIZUNITID).toString();
                String bizPageId = map.get(BIZPAGEID).toString();
                this.markTargetPage(bizCloudId, bizAppId, bizUnitId, bizPageId);
                this.getView().showSuccessNotification(msg);
            } else if (!(Boolean) map.get(KEY_SUCCESS)) {
                this.getView().showErrorNotification(map.get(KEY_MESSAGE).toString());
            }
        }
    }

    //页面移动弹出框回调
    private void handleMovePageCallback(ClosedCallBackEvent event) {
        if (event.getReturnData() != null) {
            JSONObject arg = (JSONObject) event.getReturnData();
            DevportalUtil.locateResourcePos(arg, this.getView(), "page");
            this.getView().showSuccessNotification(ResManager.loadKDString("移动成功。", "BizPageListPlugin_8", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }
    }

    //页面导入处理方法
    private void handleImportPageCallback(ClosedCallBackEvent event) {
        JSONObject message = (JSONObject) event.getReturnData();
        if (message != null) {
            String errorMessage = message.getString("ERROR");
            String runtimeErrorMessage = message.getString("RUNTIMEERROR");
            String successMessage = message.getString("SUCCESS");
            // ERROR takes precedence: it is shown, the page is still located, and the method
            // returns. Otherwise a runtime error wins over the success text, and the page is
            // located either way.
            if (StringUtils.isNotBlank(errorMessage)) {
                this.getView().showErrorNotification(errorMessage);
                String bizAppId = message.getString(KEY_BIZAPPID);
                String bizUnitId = message.getString(KEY_BIZUNITID);
                String bizPageId = message.getString(BIZPAGEID);
                String bizCloudId = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false).getBizCloudID();
                this.markTargetPage(bizCloudId, bizAppId, bizUnitId, bizPageId);
                return;
            }
            if (StringUtils.isNotBlank(runtimeErrorMessage)) {
                this.getView().showErrorNotification(runtimeErrorMessage);
            } else if (StringUtils.isNotBlank(successMessage)) {
                this.getView().showSuccessNotification(successMessage);
            }
            String bizAppId = message.getString(KEY_BIZAPPID);
            String bizUnitId = message.getString(KEY_BIZUNITID);
            String bizPageId = message.getString(BIZPAGEID);
            String bizCloudId = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false).getBizCloudID();
            this.markTargetPage(bizCloudId, bizAppId, bizUnitId, bizPageId);
        }
    }

    //引入页面弹窗关闭处理方法
    private void handleInsertPage() {
        // Uses the camelCase keys stored by openMovePageWindow, not KEY_BIZUNITID or KEY_BIZAPPID.
        String bizUnitId = this.getPageCache().get(BIZUNITID);
        String bizAppId = this.getPageCache().get(BIZAPPID);
        this.getPageCache().remove(BIZUNITID);
        this.getPageCache().remove(BIZAPPID);
        JSONArray pageItems = this.getPageList(bizAppId, bizUnitId);
        this.getView().getService(IClientViewProxy.class).addAction("REFRESH_IMPORTPAGE_LIST", pageItems);
    }

    //新增页面弹窗处理方法
    private void handleNewPageWindowClose(ClosedCallBackEvent event) {
        Map<String, Object> map = (Map) event.getReturnData();
        // When the map is present, success must be a Boolean. The new page is located before the
        // designer opens.
        if (map != null && (Boolean) map.get(KEY_SUCCESS)) {
            String bizUnitId = this.getPageCache().get(KEY_BIZUNITID);
            String bizAppId = this.getPageCache().get(KEY_BIZAPPID);
            this.getPageCache().remove(KEY_BIZUNITID);
            this.getPageCache().remove(KEY_BIZAPPID);
            JSONObject arg = new JSONObject();
            String SortBizPageGroup = this.getPageCache().get(SORTBIZPAGEGROUP);
            String deviceGroup = this.getPageCache().get(DEVICEGROUP);
            String pageItemPageGroup = this.getPageCache().get(PAGEITEMPAGEGROUP);
            this.getPageCache().remove(SORTBIZPAGEGROUP);
            this.getPageCache().remove(DEVICEGROUP);
            this.getPageCache().remove(PAGEITEMPAGEGROUP);
            if (StringUtils.isNotBlank(SortBizPageGroup) && StringUtils.isNotBlank(deviceGroup) && StringUtils.isNotBlank(pageItemPageGroup)) {
                arg.put(SORTBIZPAGEGROUP, SortBizPageGroup);
                arg.put(DEVICEGROUP, deviceGroup);
                arg.put(PAGEITEMPAGEGROUP, pageItemPageGroup);
            }
            arg.put(KEY_BIZUNITID, bizUnitId);
            arg.put(KEY_BIZAPPID, bizAppId);
            this.getView().showSuccessNotification(map.get(KEY_MESSAGE).toString());
            JSONObject data = new JSONObject();
            String formId = (String) map.get(FORMID);
            data.put(KEY_BIZAPPID, bizAppId);
            data.put(KEY_BIZUNITID, bizUnitId);
            data.put(BIZPAGEID, formId);
            DevportalUtil.locateResourcePos(data, this.getView(), "page");
            try {
                DevportalUtil.gotoPageDesinger(this.getView(), formId, BOS_DEVPORTAL_BIZPAGELIST);
            } catch (Exception ex) {
                this.getView().showErrorNotification(ResManager.loadKDString("表单已创建成功，在BOS设计器中打开表单失败。", "BizPageListPlugin_6", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            }

        } else if (map != null && !(Boolean) map.get(KEY_SUCCESS)) {
            this.getView().showErrorNotification(map.get(KEY_MESSAGE).toString());
        }
    }

    //功能分组编辑弹窗回调方法
    private void handleUnitWindowClose(ClosedCallBackEvent event) {
        // Called only with non-null return data, as checked in closedCallBack. The unit's name and
        // type stay null when the unit cannot be found.
        String bizAppId = this.getPageCache().get(KEY_BIZAPPID);
        this.getPageCache().remove(KEY_BIZAPPID);
        JSONObject selectedUnit = new JSONObject();
        JSONObject selectedUnitName = new JSONObject();
        JSONObject selectedUnitType = new JSONObject();
        String thisUnit = (String) ((JSONObject) event.getReturnData()).get(SELECTEDUNIT);
        String thisUnitName = null;
        String thisUnitType = null;

        AppFunctionPacketElement unitObject = AppMetaServiceHelper.getFunctionPacketById(thisUnit, bizAppId, false);
        if (unitObject != null) {
            thisUnitName = unitObject.getName().getLocaleValue();
            thisUnitType = unitObject.getType();
        }
        selectedUnit.put(SELECTEDUNIT, thisUnit);
        selectedUnitName.put("selectedUnitName", thisUnitName);
        selectedUnitType.put("selectedUnitType", thisUnitType);
        JSONObject arg = new JSONObject();
        arg.put(KEY_BIZAPPID, bizAppId);

        // devtype is passed on only when openUnitEditWindow or initCloudAndApp has cached it.
        if (StringUtils.isNotBlank(this.getPageCache().get(DEVTYPE))) {
            arg.put(DEVTYPE, this.getPageCache().get(DEVTYPE));
        }
        this.listUnit(arg);

        //刷新选择项
        this.getView().getService(IClientViewProxy.class).addAction("INIT_SELECTEDUNITID", selectedUnit);
        this.getView().getService(IClientViewProxy.class).addAction("INIT_SELECTEDUNITNAME", selectedUnitName);

        if (StringUtils.isNotBlank(thisUnitType)) {
            this.getView().getService(IClientViewProxy.class).addAction("INIT_SELECTEDUNITTYPE", selectedUnitType);
        }
        // Pages are fetched without filters, and the layout is reset to the defaults all /
        // AllFormModel / number, matching the RESET_RESOURCEFILTER action.
        JSONArray pageItems = DevportalUtil.getSelectedUnitPages(bizAppId, thisUnit, null, null, null);
        this.getView().getService(IClientViewProxy.class).addAction("REFRESH_IMPORTPAGE_LIST", pageItems);
        this.getView().getService(IClientViewProxy.class).addAction("RESET_RESOURCEFILTER", new JSONArray());
        this.refreshListFormLayout(pageItems, thisUnit, bizAppId, "all", ALLFORMMODEL, KEY_NUMBER);
    }


    //git提交弹窗回调方法
    private void handleGitCommitCallback(ClosedCallBackEvent event) {
        JSONObject returnResult = JSONObject.parseObject(event.getReturnData().toString());
        String result = returnResult.getString("result");
        // Results nochange and nochange_commitandpush mean nothing was committed. Any value not
        // handled here is shown after the failure text.
        if ("nochange".equals(result) || "nochange_commitandpush".equals(result)) {
            this.getView().showMessage(ResManager.loadKDString("内容没有变化,无需提交。", "BizPageListPlugin_17", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else if ("success".equals(result)) {
            this.getView().showMessage(ResManager.loadKDString("提交成功。", "BizPageListPlugin_18", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else if ("success_commitandpush".equals(result)) {
            JSONArray fileArray = new JSONArray();
            String gitUrl = returnResult.getString("giturl");
            String personalGitRepository = returnResult.getString("personalgitrepository");
            String id = returnResult.getString("id");
            String type = returnResult.getString("type");
            String userName = returnResult.getString(USERNAME);
            String passWord = returnResult.getString(P);
            String gitBranch = returnResult.getString("gitbranch");
            String gitRootpath = returnResult.getString("gitrootpath");
            String bizAppId = returnResult.getString("bizappid");
            // beforePush fills fileArray. push runs only if beforePush returns true, and it
            // receives that same array.
            Boolean flag = GitOperationUtil.beforePush(fileArray, gitUrl, personalGitRepository, gitBranch, gitRootpath, id, type, this, userName, passWord);
            if (flag) {
                String gitRepository = returnResult.getString(GITREPOSITORY);
                String projectURL = returnResult.getString("projecturl");
                GitOperationUtil.push(bizAppId, gitUrl, gitRepository, gitBranch, gitRootpath, personalGitRepository, projectURL, userName, passWord, type, this, fileArray);
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("提交失败：", "BizPageListPlugin_20", BOS_DEVPORTAL_PLUGIN, new Object[0]) + result);
        }
    }

    //刷新资源卡片列表
    private void refreshSourceList(String bizAppId, String bizAppParentId, String bizAppType, String bizUnitId, String pageId, String sourceType, String deviceType, String bizPageModelType, String sortBizPageGroupType) {
        // Blank filters fall back to all, AllFormModel and number.
        if (StringUtils.isBlank(deviceType)) {
            deviceType = "all";
        }
        if (StringUtils.isBlank(bizPageModelType)) {
            bizPageModelType = ALLFORMMODEL;
        }
        if (StringUtils.isBlank(sortBizPageGroupType)) {
            sortBizPageGroupType = KEY_NUMBER;
        }
        // Only page sources rebuild the list. Nothing is refreshed here for scripts.
        if ("page".equals(sourceType)) {
            JSONArray pageInfos = DevportalUtil.getSelectedUnitPages(bizAppId, bizUnitId, deviceType, bizPageModelType, sortBizPageGroupType);
            // Rows are cleared first and then recreated in one batch of pageInfos.size(), so row i
            // matches element i.
            this.getView().getView(pageId).getModel().deleteEntryData("entryentity");
            if (pageInfos != null && pageInfos.size() > 0) {
                this.getView().getView(pageId).getModel().batchCreateNewEntryRow("entryentity", pageInfos.size());
                for (int i = 0; i < pageInfos.size(); i++) {
                    JSONObject pageInfo = pageInfos.getJSONObject(i);
                    this.getView().getView(pageId).getModel().setValue(PAGEID, pageInfo.get("id"), i);
                    this.getView().getView(pageId).getModel().setValue("pagenumber", pageInfo.get(KEY_NUMBER), i);
                    this.getView().getView(pageId).getModel().setValue("pagename", pageInfo.get("name"), i);
                    this.getView().getView(pageId).getModel().setValue("pagetype", pageInfo.get(MODELTYPE), i);
                    this.getView().getView(pageId).getModel().setValue("modifier", pageInfo.get("modifiername"), i);
                    this.getView().getView(pageId).getModel().setValue("modifydate", pageInfo.get("modifydate"), i);
                    this.getView().getView(pageId).getModel().setValue("sourcepage", pageInfo.get("parentnumber"), i);
                    this.getView().getView(pageId).getModel().setValue("iscollected", pageInfo.get(IS_COLLECTION), i);
                    this.getView().getView(pageId).getModel().setValue("pageentityid", pageInfo.get(ENTITYID), i);
                }
            }


        }
    }


    /**
     * 标记定位页面
     */
    private void markTargetPage(String bizCloudId, String bizAppId, String bizUnitId, String bizPageId) {
        JSONObject arg = new JSONObject();
        arg.put(BIZ_CLOUDID, bizCloudId);
        arg.put(KEY_BIZAPPID, bizAppId);
        arg.put(KEY_BIZUNITID, bizUnitId);
        arg.put(BIZPAGEID, bizPageId);
        // isneedguide is always true for pages located from here.
        arg.put("isneedguide", Boolean.TRUE);
        DevportalUtil.locateResourcePos(arg, this.getView(), "page");
    }

    public void itemClick(ItemClickEvent evt) {
        String operationKey = evt.getOperationKey();
        // itemKey carries the operation arguments as JSON. A missing key or a blank operation
        // shows the empty-parameter error.
        JSONObject arg = evt.getItemKey() == null ? null : (JSONObject) JSON.parse(evt.getItemKey());
        if (StringUtils.isNotBlank(operationKey) && arg != null) {
            // The production gate runs before dispatch, so in production no key in editOp reaches
            // its handler. extend_EA is the only key that opens a guide instead of an error.
            if (editOp.contains(operationKey) && EnvTypeHelper.isProductEnv()) {
                if ("extend_EA".equals(operationKey)) {
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId("ide_secdev_patch_guide");
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(parameter);
                } else {
                    String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据", "PageListLayoutPlugin_20", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                    this.getView().showErrorNotification(errorMsg);
                }
                return;
            }
            switch (operationKey) {
                case "initcloudandapp":
                    this.initCloudAndApp();
                    break;
                case "refreshcloudandapp":
                    this.refreshCloudAndApp(arg);
                    break;
                case "localetocloud":
                    this.localeToCloud();
                    break;
                case "addnewunit":
                    this.openUnitEditWindow("ADDNEW", arg);
                    break;
                case "editunit":
                    this.openUnitEditWindow("EDIT", arg);
                    break;
                case "deleteunit":
                    this.deleteUnitConfirm(arg);
                    break;
                case "listunit":
                    this.listUnit(arg);
                    break;
                case "addnewpage":
                    this.newEntrance(arg);
                    break;
                case "deletepage":
                    this.deletePageConfirm(arg);
                    break;
                case "listpage":
                    this.listPage(arg);
                    break;
                case "initpagelist":
                    this.initPageList(arg);
                    break;
                case "gotopagedesigner":
                    this.gotoPageDesigner(arg);
                    break;
                case "collectpage":
                    this.collectPage(arg);
                    break;
                case "insertpage":
                    this.openMovePageWindow(arg);
                    break;
                case "previewpage":
                    this.preview(arg);
                    break;
                case "importpage":
                    this.importPage(arg);
                    break;
                case "exportpage":
                    this.exportPage(arg);
                    break;
                case "fastinherit":
                    this.fastInheritPage(arg);
                    break;
                case "view":
                    view(arg);
                    break;
                case "inherit":
                    this.inherit(arg);
                    break;
                case "publishform":
                    this.publishForm(arg);
                    break;
                case "layout":
                    this.layout(arg);
                    break;
                case "printtemplate":
                    this.printTemplate(arg);
                    break;
                case "copypage":
                    this.copyPage(arg);
                    break;
                case "movepage":
                    this.movePage(arg);
                    break;
                case "changeTab_unit":
                    this.changeTabToApp();
                    break;
                case "selectpagefilter":
                    this.selectPageFilter(arg);
                    break;
                case "changetype":
                    this.changeManageType(arg);
                    break;
                case "lockform":
                    this.lockForm(arg);
                    break;
                case "extend_EA":
                    this.extendForm(arg);
                    break;
                case "codemanage":
                    this.codeManage(arg);
                    break;
                case "svnoperate":
                    this.svnOperate(arg);
                    break;
                case "gitoperate":
                    this.gitOperate(arg);
                    break;
                case "deleteappsource":
                    this.deleteAppSource(arg);
                    break;
                // Keys not listed here are ignored.
                default:
                    break;
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("传入参数为空。", "BizPageListPlugin_21", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }
    }

    //源文件删除
    private void deleteAppSource(JSONObject arg) {
        String bizAppId = arg.getString(KEY_BIZAPPID);
        // Order of checks: ownership, page permission, then each selected resource. The first
        // resource that fails aborts the whole deletion before any dialog opens.
        if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }
        boolean hasPermission = AppUtils.checkPagePermission("bos_devportal_bizpagelist", "4715e1f1000000ac");
        if (!hasPermission) {
            this.getView().showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。", "BizPageListPlugin_22", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        String source = arg.getString(KEY_SOURCE);
        String type = arg.getString("type");
        JSONArray sourceInfos = JSONArray.parseArray(source);
        if ("page".equals(type)) {
            for (int i = 0; i < sourceInfos.size(); i++) {
                String sourceInfo = sourceInfos.getString(i);
                // Only the id part of each id-flag entry is checked here.
                String[] sourceInfoArr = sourceInfo.split("-");
                String sourceId = sourceInfoArr[0];
                boolean checkDeleteResource = AppUtils.checkDeleteResource(sourceId, bizAppId, this.getView(), "page", DEVPORTAL);
                if (!checkDeleteResource) {
                    return;
                }
            }
        } else if (KEY_SCRIPT.equals(type)) {
            for (int i = 0; i < sourceInfos.size(); i++) {
                String sourceId = sourceInfos.getString(i);
                boolean checkDeleteResource = AppUtils.checkDeleteResource(sourceId, bizAppId, this.getView(), KEY_SCRIPT, DEVPORTAL);
                if (!checkDeleteResource) {
                    return;
                }
            }
        }
        String pageId = arg.getString(PAGEID);
        String bizUnitId = arg.getString(KEY_BIZUNITID);
        String jSessionId = arg.getString(SVNMSG);
        // Cached for handleSourceDeleteCallBack, which does the deletion after the user confirms.
        this.getPageCache().put("type", type);
        this.getPageCache().put(KEY_SOURCE, source);
        this.getPageCache().put(KEY_BIZAPPID, bizAppId);
        this.getPageCache().put(KEY_BIZUNITID, bizUnitId);
        this.getPageCache().put(PAGEID, pageId);

        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devportal_confirmdel");
        parameter.setCaption(ResManager.loadKDString("删除资源", "BizPageListPlugin_23", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        parameter.setCustomParam("message", ResManager.loadKDString("确定删除当前选中资源吗?", "BizPageListPlugin_24", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        parameter.setCustomParam(KEY_SOURCE, source);
        parameter.setCustomParam("type", type);
        parameter.setCustomParam(KEY_BIZAPPID, bizAppId);
        parameter.setCustomParam(JSESSIONID, jSessionId);
        parameter.setCloseCallBack(new CloseCallBack(this, "sourceDeleteCallBack"));
        this.getView().showForm(parameter);
    }

    //代码管理
    private void codeManage(JSONObject arg) {
        // An empty operation key is passed, so only the general form permission is checked here.
        Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, "", "form");
        if (!(Boolean) per.get(KEY_SUCCESS)) {
            String message = (String) per.get(KEY_MESSAGE);
            this.getView().showTipNotification(message);
            return;
        }

        String svnmsg = arg.getString(SVNMSG);
        String bizAppId = arg.getString(KEY_BIZAPPID);
        String bizunitid = arg.getString(KEY_BIZUNITID);
        String bizAppNumber = AppMetadataCache.getAppNumberById(bizAppId);
        this.getPageCache().put(KEY_BIZAPPID, bizAppId);
        this.getPageCache().put(BIZAPPNUMBER, bizAppNumber);
        this.getPageCache().put(KEY_BIZUNITID, bizunitid);
        // codeManageType is git when Git management is switched on and svn otherwise.
        boolean flag = DevportalUtil.isGitManageType();
        String codeManageType = "svn";
        if (flag) {
            codeManageType = "git";
        }
        if ("code".equals(codeManageType)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam(KEY_BIZAPPID, bizAppId);
            parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
            parameter.setCustomParam(KEY_BIZUNITID, bizunitid);
            parameter.setCustomParam(SVNMSG, svnmsg);
            parameter.setFormId("bos_devp_codemanage");
            parameter.setCloseCallBack(new CloseCallBack(this, "codemanagecallback"));
            this.getView().showForm(parameter);
        } else if ("svn".equals(codeManageType)) {
            SVNManageUtil.svnManage(bizAppId, bizAppNumber, svnmsg, this);
        } else if ("git".equals(codeManageType)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_gitmanage");
            parameter.setCustomParam(KEY_BIZAPPID, bizAppId);
            parameter.setCustomParam(SVNMSG, svnmsg);
            parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
            parameter.setCustomParam(KEY_BIZUNITID, bizunitid);
            parameter.setCloseCallBack(new CloseCallBack(this, "gitmanageclosecallback"));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);
        }
    }

    //锁定页面
    private void lockForm(JSONObject arg) {
        Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, "", "form");
        if (!(Boolean) per.get(KEY_SUCCESS)) {
            String message = (String) per.get(KEY_MESSAGE);
            this.getView().showTipNotification(message);
            return;
        }
        Map<String, Object> lock = GitPermissionUtil.verifyLock(arg, "");
        if (!(Boolean) lock.get(KEY_SUCCESS)) {
            String message = (String) lock.get(KEY_MESSAGE);
            this.getView().showTipNotification(message);
            return;
        }
        String bizAppId = arg.getString(KEY_BIZAPPID);
        String bizId = arg.getString(BIZID);
        String bizunitid = arg.getString(KEY_BIZUNITID);
        String SortBizPageGroup = arg.getString(SORTBIZPAGEGROUP);
        String deviceGroup = arg.getString(DEVICEGROUP);
        String pageItemPageGroup = arg.getString(PAGEITEMPAGEGROUP);
        // Cached for handleRefreshPageCallBack, which lists the pages again after the lock dialog
        // closes.
        this.getPageCache().put(KEY_BIZAPPID, bizAppId);
        this.getPageCache().put(KEY_BIZUNITID, bizunitid);
        this.getPageCache().put(SORTBIZPAGEGROUP, SortBizPageGroup);
        this.getPageCache().put(DEVICEGROUP, deviceGroup);
        this.getPageCache().put(PAGEITEMPAGEGROUP, pageItemPageGroup);
        // flag is true when the form is locked now, so the dialog then offers unlocking.
        boolean flag = GitLockAppUtil.isLockFormById(bizId);
        DynamicObject formObj = BusinessDataServiceHelper.loadSingleFromCache(bizId, BOS_FORMMETA);
        String number = formObj.getString(KEY_NUMBER);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devportal_lockapp");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("bizAppId", bizAppId);
        parameter.setCustomParam("bizId", bizId);
        parameter.setCustomParam("bizUnitId", bizunitid);
        parameter.setCustomParam("type", "sys");
        parameter.setCustomParam("flag", flag);
        if (flag) {
            parameter.setCaption(ResManager.loadKDString("解锁页面", "BizPageListPlugin_82", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            parameter.setCustomParam("message", ResManager.loadKDString("确定解锁", "BizPageListPlugin_84", BOS_DEVPORTAL_PLUGIN, new Object[0]) + number + "?");
        } else {
            parameter.setCaption(ResManager.loadKDString("锁定页面", "BizPageListPlugin_83", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            parameter.setCustomParam("message", ResManager.loadKDString("确定锁定", "BizPageListPlugin_85", BOS_DEVPORTAL_PLUGIN, new Object[0]) + number + "?");
        }
        parameter.setCloseCallBack(new CloseCallBack(this, "refreshpagelistcallback"));
        this.getView().showForm(parameter);
    }

    //svn代码托管
    private void svnOperate(JSONObject arg) {
        Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, "gitoperate", "form");
        if (!(Boolean) per.get(KEY_SUCCESS)) {
            String message = (String) per.get(KEY_MESSAGE);
            this.getView().showTipNotification(message);
            return;
        }
        Map<String, Object> lock = GitPermissionUtil.verifyLock(arg, "gitoperate");
        if (!(Boolean) lock.get(KEY_SUCCESS)) {
            String message = (String) lock.get(KEY_MESSAGE);
            this.getView().showTipNotification(message);
            return;
        }
        String sessionId = arg.getString(SVNMSG);
        String type = arg.getString("type");
        String id = arg.getString("id");
        String operateKey = arg.getString(SVNOPERATEKEY);
        // svndiff and svnlog run without confirmation. revert, delete, move, lock, unlock and
        // clean go through svnConfirmOperate, and other keys are ignored.
        switch (operateKey) {
            case "svndiff":
            case "svnlog":
                SvnOperationUtil.beforeSvnOperate(operateKey, id, type, sessionId, false, this);
                break;
            case "svnrevert":
            case "svndelete":
            case "svnmove":
            case "svnlock":
            case "svnunlock":
            case "svnclean":
                SvnOperationUtil.svnConfirmOperate(id, type, operateKey, sessionId, this);
                break;
            default:
                break;
        }
    }

    //git代码托管
    private void gitOperate(JSONObject arg) {
        Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, "gitoperate", "form");
        if (!(Boolean) per.get(KEY_SUCCESS)) {
            String message = (String) per.get(KEY_MESSAGE);
            this.getView().showTipNotification(message);
            return;
        }
        Map<String, Object> lock = GitPermissionUtil.verifyLock(arg, "gitoperate");
        if (!(Boolean) lock.get(KEY_SUCCESS)) {
            String message = (String) lock.get(KEY_MESSAGE);
            this.getView().showTipNotification(message);
            return;
        }
        String sessionId = arg.getString(GITMSG);
        String type = arg.getString("type");
        String id = arg.getString("id");
        String operateKey = arg.getString(GITOPERATEKEY);
        // Every Git operation goes through the confirm step.
        GitOperationUtil.gitConfirmOperate(id, type, operateKey, sessionId, this);
    }


    //切换管理模式
    private void changeManageType(JSONObject arg) {

    }

    //打印-设计页面
    private void printTemplate(JSONObject arg) {
        // The old-print check runs first, before arg is tested for null.
        if (this.getOrCreateDesignService().isOldPrintClose()) {
            this.getView().showTipNotification(ResManager.loadKDString("旧打印模版已不再支持新建，请使用新打印。", "BizPageListPlugin_90", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        if (arg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("printTemplate接收参数为空。", "BizPageListPlugin_27", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, "", "form");
        if (!(Boolean) per.get(KEY_SUCCESS)) {
            this.getView().showTipNotification((String) per.get(KEY_MESSAGE));
            return;
        }
        // The lock check uses the gitoperate key, while the permission check above uses an empty
        // key.
        Map<String, Object> lock = GitPermissionUtil.verifyLock(arg, "gitoperate");
        if (!(Boolean) lock.get(KEY_SUCCESS)) {
            String message = (String) lock.get(KEY_MESSAGE);
            this.getView().showTipNotification(message);
            return;
        }
        String bizAppId = arg.getString(KEY_BIZAPPID);
        String bizUnitId = arg.getString(KEY_BIZUNITID);
        String entityId = arg.getString(ENTITYID);
        String pageName = arg.getString(BIZNAME);
        String pageNumber = arg.getString(BIZNUMBER);
        this.getPageCache().put(KEY_BIZUNITID, bizUnitId);
        this.getPageCache().put(KEY_BIZAPPID, bizAppId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_pageprint");
        parameter.setCustomParam(KEY_BIZAPPID, bizAppId);
        parameter.setCustomParam(KEY_BIZUNITID, bizUnitId);
        parameter.setCustomParam(ENTITYID, entityId);
        parameter.setCustomParam("pagename", pageName);
        parameter.setCustomParam(PAGENUMBER, pageNumber);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("打印页面", "BizPageListPlugin_28", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        CloseCallBack callBack = new CloseCallBack(this, "pringPageWindowClose");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    //页面布局
    private void layout(JSONObject arg) {
        if (arg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("layout方法接收参数为空。", "BizPageListPlugin_29", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, "", "form");
        if (!(Boolean) per.get(KEY_SUCCESS)) {
            String message = (String) per.get(KEY_MESSAGE);
            this.getView().showTipNotification(message);
            return;
        }
        Map<String, Object> lock = GitPermissionUtil.verifyLock(arg, "");
        if (!(Boolean) lock.get(KEY_SUCCESS)) {
            String message = (String) lock.get(KEY_MESSAGE);
            this.getView().showTipNotification(message);
            return;
        }
        String bizAppId = arg.getString(KEY_BIZAPPID);
        String bizUnitId = arg.getString(KEY_BIZUNITID);
        String modelType = arg.getString(MODELTYPE);
        String entityId = arg.getString(ENTITYID);
        String pageName = arg.getString(BIZNAME);
        String pageNumber = arg.getString(BIZNUMBER);
        // Cached for handleLayoutPageWindowClose.
        this.getPageCache().put(KEY_BIZUNITID, bizUnitId);
        this.getPageCache().put(KEY_BIZAPPID, bizAppId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_pagelayout");
        parameter.setCustomParam(KEY_BIZAPPID, bizAppId);
        parameter.setCustomParam(KEY_BIZUNITID, bizUnitId);
        parameter.setCustomParam(MODELTYPE, modelType);
        parameter.setCustomParam(ENTITYID, entityId);
        parameter.setCustomParam("pagename", pageName);
        parameter.setCustomParam(PAGENUMBER, pageNumber);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("页面布局", "BizPageListPlugin_30", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        CloseCallBack callBack = new CloseCallBack(this, "layoutPageWindowClose");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    //启用禁用表单
    private void publishForm(JSONObject arg) {
        String bizFormId = arg.getString(BIZID);
        String bizEntityId = arg.getString(ENTITYID);
        String bizAppId = arg.getString(KEY_BIZAPPID);
        String bizUnitId = arg.getString(KEY_BIZUNITID);
        String bizMasterId = arg.getString(KEY_MASTERID);
        String bizFormName = arg.getString(BIZNAME);
        // enabled is the current state: true asks to disable the form, false asks to enable it.
        Boolean enabled = arg.getBoolean("enabled");
        String deviceFilter = arg.getString("devicefilter");
        String modelTypeFilter = arg.getString("modeltypefilter");
        String pageAttributeFilter = arg.getString("pageattributefilter");
        Map<String, String> publishParams = new HashMap<>();
        publishParams.put(KEY_BIZFORMID, bizFormId);
        publishParams.put(KEY_BIZENTITYID, bizEntityId);
        publishParams.put(KEY_MASTERID, bizMasterId);
        publishParams.put(KEY_BIZUNITID, bizUnitId);
        publishParams.put(KEY_BIZAPPID, bizAppId);
        publishParams.put(DEVICEFILTER, deviceFilter);
        publishParams.put(MODELTYPEFILTER, modelTypeFilter);
        publishParams.put(PAGEATTRIBUTEFILTER, pageAttributeFilter);
        // All eight values go into the cache at once for
        // handleEnableOrForbiddenFormConfirmCallBack.
        this.getPageCache().put(publishParams);
        if (enabled) {
            this.getView().showConfirm(ResManager.loadKDString("确认禁用表单【", "BizPageListPlugin_80", BOS_DEVPORTAL_PLUGIN, new Object[0]) + bizFormName + "】？", MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(FORBIDDENFORMCALLBACK));
        } else {
            this.getView().showConfirm(ResManager.loadKDString("确认启用表单【", "BizPageListPlugin_81", BOS_DEVPORTAL_PLUGIN, new Object[0]) + bizFormName + "】？", MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(ENABLEFORMCALLBACK));
        }
    }

    //页面继承
    private void inherit(JSONObject arg) {
        Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, "", "form");
        if (!(Boolean) per.get(KEY_SUCCESS)) {
            String message = (String) per.get(KEY_MESSAGE);
            this.getView().showTipNotification(message);
            return;
        }
        Map<String, Object> lock = GitPermissionUtil.verifyLock(arg, "");
        if (!(Boolean) lock.get(KEY_SUCCESS)) {
            String message = (String) lock.get(KEY_MESSAGE);
            this.getView().showTipNotification(message);
            return;
        }
        String bizAppId = arg.getString(KEY_BIZAPPID);
        String bizUnitId = arg.getString(KEY_BIZUNITID);
        String modeltype = arg.getString(MODELTYPE);
        String formId = arg.getString(BIZID);
        String selectFields = "isinherit,modeltype";
        DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(formId, BOS_FORMMETA, selectFields);
        // A form that cannot be loaded is treated as inheritable.
        boolean isInHerit = parent == null ? true : parent.getBoolean(ISINHERIT);
        if (!isInHerit) {
            this.getView().showTipNotification(ResManager.loadKDString("本页面不允许被继承。", "PageListLayoutPlugin_21", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        if (parent != null) {
            // A PCLayout card is replaced by the parent form's own model type.
            if ("PCLayout".equals(modeltype)) {
                modeltype = parent.getString(MODELTYPE);
            }
        }

        String parentId = arg.getString(BIZID);
        String parentName = arg.getString(BIZNAME);
        String parentNumber = arg.getString(BIZNUMBER);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_pageinherit");
        parameter.setCustomParam("bizAppId", bizAppId);
        parameter.setCustomParam(KEY_BIZUNITID, bizUnitId);
        parameter.setCustomParam(MODELTYPE, modeltype);
        parameter.setCustomParam("parentId", parentId);
        parameter.setCustomParam("parentName", parentName);
        parameter.setCustomParam("parentNumber", parentNumber);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("继承页面", "BizPageListPlugin_32", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        CloseCallBack callBack = new CloseCallBack(this, INHERITPAGEWINDOWCLOSE);
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    //页面过滤器选择方法
    private void selectPageFilter(JSONObject args) {
        // These filter keys (deviceGroup, pageGroup, sortBizPageGroup) come from the client and
        // are not the cache keys.
        String bizAppId = args.getString("bizappid");
        String bizSelectedUnitId = args.getString("bizselectedunitId");
        String deviceType = args.getString("deviceGroup");
        String bizPageModelType = args.getString("pageGroup");
        String sortBizPageGroupType = args.getString("sortBizPageGroup");
        JSONArray pageArray = DevportalUtil.getSelectedUnitPages(bizAppId, bizSelectedUnitId, deviceType, bizPageModelType, sortBizPageGroupType);
        this.getView().getService(IClientViewProxy.class).addAction("REFRESH_PAGE_LIST", pageArray);
        refreshListFormLayout(pageArray, bizSelectedUnitId, bizAppId, deviceType, bizPageModelType, sortBizPageGroupType);
    }

    //切换Tab为应用Tab
    private void changeTabToApp() {
        // The tab belongs to the parent view, so the parent's form actions are sent explicitly.
        IFormView parentView = this.getView().getParentView();
        Tab tab = (Tab) parentView.getControl("tabap");
        tab.activeTab("tabpageap1");
        this.getView().sendFormAction(parentView);

        String bizCloudId = (String) this.getView().getFormShowParameter().getCustomParam(BIZ_CLOUDID);
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(KEY_BIZAPPID);
        JSONArray cloudItems = DevportalUtil.getCloudsInfo(this.getView());
        JSONArray appItems = DevportalUtil.getAppsInfoByCloudId(bizCloudId, this.getView());
        String bizCloudName = DevportalUtil.getBizCloudNameById(bizCloudId);
        JSONObject data = new JSONObject();
        data.put("bizAppId", bizAppId);
        data.put(BIZ_CLOUDID, bizCloudId);
        data.put("clouditems", cloudItems);
        data.put("appitems", appItems);
        data.put("bizcloudname", bizCloudName);
        this.getView().getService(IClientViewProxy.class).addAction("RESET_APPPAGE", data);
    }

    //初始化云和应用
    private void initCloudAndApp() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String bizAppId = (String) parameter.getCustomParam(KEY_BIZAPPID);
        String bizCloudId = (String) parameter.getCustomParam(BIZ_CLOUDID);
        // A blank cloud id means no business app exists yet, so nothing is loaded.
        if (StringUtils.isBlank(bizCloudId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先创建业务应用!", "BizPageListPlugin_33", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else {
            DynamicObject appObj = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, BOS_DEVPORTAL_BIZAPP, "id,name,type,isv,parentid");
            String appType = appObj.getString("type");
            String resIsv = appObj.getString("isv");
            String id = appObj.getString("id");
            String parentAppId = appObj.getString("parentid");
            String appName = appObj.getLocaleString("name").getLocaleValue();
            // The cloud id cached here is read later by refreshListFormLayout and
            // openMovePageWindow.
            this.getPageCache().put(DEVTYPE, appType);
            this.getPageCache().put(KEY_BIZAPPID, id);
            this.getPageCache().put(BIZCLOUDID, bizCloudId);
            JSONObject initData = new JSONObject();
            if (StringUtils.isNotBlank(parentAppId)) {
                DynamicObject parentAppObj = BusinessDataServiceHelper.loadSingleFromCache(parentAppId, BOS_DEVPORTAL_BIZAPP, "name");
                if (StringUtils.isNotBlank(parentAppObj)) {
                    String parentAppName = parentAppObj.getLocaleString("name").getLocaleValue();
                    initData.put("parentappname", parentAppName);
                }
            }
            initData.put(BIZ_CLOUDID, bizCloudId);
            initData.put(KEY_BIZAPPID, bizAppId);
            initData.put("parentappid", parentAppId);
            initData.put(APPTYPE, appType);
            String appPageId = (String) this.getView().getFormShowParameter().getCustomParam(APPPAGEID);
            initData.put(APPPAGEID, appPageId);
            DynamicObject queryOneCloud = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId, "bos_devportal_bizcloud", ID_NAME);
            if (queryOneCloud != null) {
                initData.put("bizcloudname", queryOneCloud.getLocaleString("name").getLocaleValue());
            }
            initData.put("bizappname", appName);
            // isowner is true only when the app's ISV equals the current ISV.
            if (resIsv != null && resIsv.equals(ISVService.getISVInfo().getId())) {
                initData.put("isowner", Boolean.TRUE);
            } else {
                initData.put("isowner", Boolean.FALSE);
            }
            //添加初始化业务应用云参数
            this.getView().getService(IClientViewProxy.class).addAction("initData", initData);
        }
    }

    //更新云和应用
    private void refreshCloudAndApp(JSONObject arg) {
        String bizAppId = arg.getString(KEY_BIZAPPID);
        String bizCloudId = arg.getString(BIZ_CLOUDID);
        // Only the cloud id is cached here. The app name is read with an ORM query rather than
        // from the cache.
        this.getPageCache().put(BIZCLOUDID, bizCloudId);
        JSONObject initData = new JSONObject();
        String parentAppId = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false).getParentId();
        initData.put(BIZ_CLOUDID, bizCloudId);
        initData.put(KEY_BIZAPPID, bizAppId);
        initData.put("parentappid", parentAppId);
        String appPageId = (String) this.getView().getFormShowParameter().getCustomParam(APPPAGEID);
        initData.put(APPPAGEID, appPageId);
        ORM orm = ORM.create();
        //云
        DynamicObject queryOneCloud = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId, "bos_devportal_bizcloud", ID_NAME);
        if (queryOneCloud != null) {
            initData.put("bizcloudname", queryOneCloud.getLocaleString("name").getLocaleValue());
        }
        //应用
        QFilter f2 = new QFilter("id", "=", bizAppId);
        QFilter[] filterApp = {f2};
        DynamicObject queryOneApp = orm.queryOne(BOS_DEVPORTAL_BIZAPP, ID_NAME, filterApp);
        if (queryOneApp != null) {
            initData.put("bizappname", queryOneApp.getString("name"));
        }
        //添加初始化业务应用云参数
        this.getView().getService(IClientViewProxy.class).addAction("initData", initData);
    }

    //本地页面切换到云
    private void localeToCloud() {
        String appPageId = (String) this.getView().getFormShowParameter().getCustomParam("applistpageid");
        JSONObject data = new JSONObject();
        data.put(APPPAGEID, appPageId);
        this.getView().getService(IClientViewProxy.class).addAction(APPPAGEID, data);
    }

    //获取功能分组
    private void listUnit(JSONObject arg) {
        long start = System.currentTimeMillis();
        String appId = arg.getString(KEY_BIZAPPID);
        JSONArray array = DevportalUtil.getUnitListData(appId);
        this.getView().getService(IClientViewProxy.class).addAction(REFRESH_UNIT_LIST, array);
        // Elapsed time is logged in seconds; for example, 1530 ms gives 1.53s.
        log.warn("BizPageListPlugin-listUnit cost time:" + (System.currentTimeMillis() - start) / 1000.0 + "s");
    }

    //打开自定义编辑窗口
    private void openUnitEditWindow(String status, JSONObject arg) {
        Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, "addnewunit", "form");
        if (!(Boolean) per.get(KEY_SUCCESS)) {
            String message = (String) per.get(KEY_MESSAGE);
            this.getView().showTipNotification(message);
            return;
        }
        Map<String, Object> lock = GitPermissionUtil.verifyLock(arg, "addnewunit");
        if (!(Boolean) lock.get(KEY_SUCCESS)) {
            String message = (String) lock.get(KEY_MESSAGE);
            this.getView().showTipNotification(message);
            return;
        }
        String bizAppId = arg.getString(KEY_BIZAPPID);
        String bizUnitId = arg.getString(KEY_BIZUNITID);
        // An empty app id means the cloud has no app.
        if (bizAppId.equals("")) {
            this.getView().showTipNotification(ResManager.loadKDString("该业务云下没有业务应用。", "BizPageListPlugin_34", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else {
            if (StringUtils.isNotBlank(arg.getString(DEVTYPE))) {
                this.getPageCache().put(DEVTYPE, arg.getString(DEVTYPE));
            }
            if (status.equals("ADDNEW")) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bos_devp_metadataunit");
                parameter.setCustomParam(KEY_BIZAPPID, bizAppId);
                this.getPageCache().put(KEY_BIZAPPID, bizAppId);
                parameter.getOpenStyle().setShowType(ShowType.Modal);

                CloseCallBack callBack = new CloseCallBack(this, UNITWINDOWCLOSE);
                parameter.setCloseCallBack(callBack);
                parameter.setCaption(ResManager.loadKDString("新增功能分组", "BizPageListPlugin_35", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                parameter.setStatus(OperationStatus.ADDNEW);
                //计算parentUnit
                String selectedUnitId = arg.getString("selectedunitid");
                // The new unit defaults to the parent of the selected unit, making it a sibling of
                // that unit. A blank parent presets nothing.
                String parentId = getParentId(selectedUnitId, bizAppId);
                if (parentId != null && !parentId.isEmpty() && !parentId.trim().isEmpty()) {
                    String parentName = getUnitNameById(parentId, bizAppId);
                    parameter.setCustomParam("parentunitname", parentName);
                    parameter.setCustomParam("parentunitid", parentId);
                }
                this.getView().showForm(parameter);
            } else if (status.equals("EDIT")) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bos_devp_metadataunit");
                parameter.setCustomParam(KEY_BIZAPPID, bizAppId);
                this.getPageCache().put(KEY_BIZAPPID, bizAppId);
                parameter.getOpenStyle().setShowType(ShowType.Modal);

                CloseCallBack callBack = new CloseCallBack(this, UNITWINDOWCLOSE);
                parameter.setCloseCallBack(callBack);
                parameter.setCaption(ResManager.loadKDString("修改功能分组", "BizPageListPlugin_36", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                parameter.setStatus(OperationStatus.EDIT);
                // Edit passes the unit id as thisunitid; add passes no unit id.
                parameter.setCustomParam("thisunitid", bizUnitId);
                this.getView().showForm(parameter);
            }
        }
    }

    //删除功能分组
    private void deleteUnitConfirm(JSONObject arg) {
        String bizUnitId = arg.getString(KEY_BIZUNITID);
        String bizAppId = arg.getString(KEY_BIZAPPID);
        if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }
        // Deletion is refused when the unit has child units, linked pages or scripts. Only then
        // are the ids cached and the name confirmed.
        Boolean isParentUnit = isParentUnit(bizUnitId, bizAppId);
        if (isParentUnit) {
            this.getView().showTipNotification(ResManager.loadKDString("当前功能分组包含子节点，不能删除。", "BizPageListPlugin_37", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        Boolean hasPageList = hasPageList(bizUnitId);
        if (hasPageList) {
            this.getView().showTipNotification(ResManager.loadKDString("当前功能分组包含页面，不能删除。", "BizPageListPlugin_38", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        Boolean hasScriptList = hasScriptList(bizUnitId);
        if (hasScriptList) {
            this.getView().showTipNotification(ResManager.loadKDString("当前功能分组包含脚本，不能删除。", "BizPageListPlugin_39", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        String bizUnitName = arg.getString("bizunitname");
        this.getPageCache().put(KEY_BIZUNITID, bizUnitId);
        this.getPageCache().put(KEY_BIZAPPID, bizAppId);
        this.getView().showConfirm(ResManager.loadKDString("确定删除\"", "BizPageListPlugin_40", BOS_DEVPORTAL_PLUGIN, new Object[0]) + bizUnitName + "\"?", MessageBoxOptions.YesNo,
                new ConfirmCallBackListener("unitDeleteCallBack"));
    }

    //判断功能分组是否有脚本
    private Boolean hasScriptList(String bizUnitId) {
        QFilter q = new QFilter("bizunitid", "=", bizUnitId);
        QFilter[] filters = {q};
        return QueryServiceHelper.exists("ide_pluginscript", filters);
    }

    //判断该功能分组是否为父节点
    private Boolean isParentUnit(String bizUnitId, String bizAppId) {
        List<AppFunctionPacketElement> appFunctionPackets = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false).getAppFunctionPackets();
        // Scans every function packet of the app for one whose parent is this unit.
        for (AppFunctionPacketElement appFunctionPacket : appFunctionPackets) {
            String parentId = appFunctionPacket.getParentId();
            if ((parentId != null) && parentId.equals(bizUnitId)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    private String getParentId(String bizUnitId, String bizAppId) {
        AppFunctionPacketElement functionPacket = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
        // Returns an empty string when the unit is unknown. Otherwise it returns the packet's
        // parent id as it stands, which may be null.
        if (functionPacket == null) {
            return "";
        }
        return functionPacket.getParentId();
    }

    private String getUnitNameById(String bizUnitId, String bizAppId) {
        AppFunctionPacketElement functionPacket = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
        if (functionPacket == null) {
            return "";
        }
        return functionPacket.getName().getLocaleValue();
    }

    //判断功能分组下是否还有分组页面
    private Boolean hasPageList(String bizUnitId) {
        ORM orm = ORM.create();
        QFilter f1 = new QFilter("bizunit", "=", bizUnitId);
        QFilter[] filter = {f1};
        // Linked pages are rows of the unit-form relation table.
        return orm.exists(BOS_DEVPORTAL_UNITRELFORM, filter);
    }

    //删除功能分组
    private void deleteUnit(String bizUnitId) {
        String bizAppId = this.getPageCache().get(KEY_BIZAPPID);
        AppMetaServiceHelper.deleteFunctionPacketById(bizUnitId, bizAppId);

        AppUtils.addLog("bos_devportal_bizunit", ResManager.loadKDString("删除", "BizPageListPlugin_41", BOS_DEVPORTAL_PLUGIN, new Object[0]), ResManager.loadKDString("删除功能分组", "BizPageListPlugin_42", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BizPageListPlugin_12", BOS_DEVPORTAL_PLUGIN, new Object[0]));

        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String type = appMetadata.getDevType();
        // For dev type 2, the first unit and its pages are taken from the parent app.
        if ("2".equals(type)) {
            bizAppId = appMetadata.getParentId();
        }
        //设置第一个节点为选中的节点
        String firstUnitId = getFirstUnitId(bizAppId);
        // When no units are left, nothing is selected.
        if (firstUnitId.trim().length() == 0) {
            return;
        }
        JSONObject selectedUnit = new JSONObject();
        JSONObject selectedUnitName = new JSONObject();
        selectedUnit.put(SELECTEDUNIT, firstUnitId);
        AppFunctionPacketElement func = AppMetaServiceHelper.getFunctionPacketById(firstUnitId, bizAppId, false);
        String firstUnitName = func.getName().getLocaleValue();
        selectedUnitName.put("selectedUnitName", firstUnitName);
        this.getView().getService(IClientViewProxy.class).addAction("INIT_SELECTEDUNITID", selectedUnit);
        this.getView().getService(IClientViewProxy.class).addAction("INIT_SELECTEDUNITNAME", selectedUnitName);
        JSONArray pageItems = this.getPageList(bizAppId, firstUnitId);
        JSONObject arg = new JSONObject();
        arg.put(KEY_BIZUNITID, firstUnitId);
        arg.put(KEY_BIZAPPID, bizAppId);
        this.getView().getService(IClientViewProxy.class).addAction("REFRESH_IMPORTPAGE_LIST", pageItems);
        this.refreshListFormLayout(pageItems, firstUnitId, bizAppId, "all", ALLFORMMODEL, KEY_NUMBER);
    }

    //获取第一个功能分组id
    private String getFirstUnitId(String bizAppId) {
        String firstUnitId = "";
        AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        // "First" means first in the app metadata's packet list. The result is an empty string
        // when there are none.
        if (metadata.getAppFunctionPackets().size() > 0) {
            firstUnitId = metadata.getAppFunctionPackets().get(0).getId();
        }
        return firstUnitId;
    }

    //点击功能分组获取分组页面
    private void listPage(JSONObject arg) {
        if (arg == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("listPage方法接受参数为null", "BizPageListPlugin_44", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        String bizAppId = arg.getString(KEY_BIZAPPID);
        String bizUnitId = arg.getString(KEY_BIZUNITID);
        String deviceGroup = arg.getString(DEVICEGROUP);
        String pageItemPageGroup = arg.getString(PAGEITEMPAGEGROUP);
        String SortBizPageGroup = arg.getString(SORTBIZPAGEGROUP);
        // Missing filter values reach getSelectedUnitPages as null.
        JSONArray array = DevportalUtil.getSelectedUnitPages(bizAppId, bizUnitId, deviceGroup, pageItemPageGroup, SortBizPageGroup);
        this.getView().getService(IClientViewProxy.class).addAction("REFRESH_PAGE_LIST", array);
    }

    //初始化卡片列表
    private void initPageList(JSONObject arg) {
        FormShowParameter parameter = new FormShowParameter();
        // A random page id lets refreshListFormLayout find the embedded list later. It is kept
        // under pagelistpageid.
        String pageListPageId = UUID.randomUUID().toString();
        parameter.setFormId("bos_devp_pagelist");
        parameter.setPageId(pageListPageId);
        this.getPageCache().put(PAGELISTPAGEID, pageListPageId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("pagelist");
        this.getView().showForm(parameter);
    }

    //获取页面列表
    public JSONArray getPageList(String bizAppId, String bizUnitId) {
        AppFunctionPacketElement unitObject = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
        // Returns null when the unit is not in the app.
        if (unitObject == null) {
            return null;
        }
        String unitType = null;
        if (unitObject != null) {
            unitType = unitObject.getType();
            // A unit type of a single space is treated as type 1.
            if (" ".equals(unitType)) {
                unitType = "1";
            }
        }
        QFilter unitRelFormFilter = new QFilter("bizunit", "=", bizUnitId);
        QFilter unitRelFormFilter_1 = new QFilter(BIZAPP, "=", bizAppId);
        QFilter[] unitRelFormFilters = {unitRelFormFilter, unitRelFormFilter_1};
        String unitrelformFields = "bizapp,bizunit,form";
        String formMetaFields = "id,number,name,modeltype,version,basedatafield,type,parentid,createdate,modifydate,modifierid,masterid," + ISEXTENDED + ",isinherit," + KEY_ENABLED;
        QFilter[] formMetaFilters = {new QFilter(KEY_BIZAPPID, "=", bizAppId)};
        long userId = Long.parseLong(RequestContext.get().getUserId());
        QFilter shortcutFilter = new QFilter("user", "=", userId);
        QFilter[] shortcutFilters = {shortcutFilter};
        String shortcutFields = "bizapp,bizpage";
        String orderby = "number asc";
        JSONArray pageArray = null;
        // Three datasets: unit links ordered by form, the app's forms ordered by number, and the
        // current user's shortcuts. All are closed when the block ends.
        try (
                DataSet unitRelFormDataSet = QueryServiceHelper.queryDataSet(BOS_DEVPORTAL_UNITRELFORM, BOS_DEVPORTAL_UNITRELFORM, unitrelformFields, unitRelFormFilters, "form asc");
                DataSet formMetaDataSet = QueryServiceHelper.queryDataSet(BOS_FORMMETA, BOS_FORMMETA, formMetaFields, formMetaFilters, orderby);
                DataSet shortcutDataSet = QueryServiceHelper.queryDataSet(BOS_DEVPORTAL_SHORTCUT, BOS_DEVPORTAL_SHORTCUT, shortcutFields, shortcutFilters, "bizpage asc")) {
            pageArray = DevportalUtil.getPageListSQL(bizAppId, unitType, unitRelFormDataSet, formMetaDataSet, shortcutDataSet,
                    orderby, false);
        }
        return pageArray;
    }

    //创建向导
    private void newEntrance(JSONObject arg) {

        if (EnvTypeHelper.isProductEnv()) {
            String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据", "PageListLayoutPlugin_20", BOS_DEVPORTAL_PLUGIN, new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return;
        }

        Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, "addnewpage", "form");
        if (!(Boolean) per.get(KEY_SUCCESS)) {
            String message = (String) per.get(KEY_MESSAGE);
            this.getView().showTipNotification(message);
            return;
        }
        Map<String, Object> lock = GitPermissionUtil.verifyLock(arg, "addnewpage");
        if (!(Boolean) lock.get(KEY_SUCCESS)) {
            String message = (String) lock.get(KEY_MESSAGE);
            this.getView().showTipNotification(message);
            return;
        }

        // This page permission is checked only after the permission and lock checks pass.
        boolean hasPermission = AppUtils.checkPagePermission("bos_devportal_bizpagelist", "47156aff000000ac");
        if (!hasPermission) {
            this.getView().showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。", "BizPageListPlugin_22", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }

        String SortBizPageGroup = arg.getString(SORTBIZPAGEGROUP);
        String deviceGroup = arg.getString(DEVICEGROUP);
        String pageItemPageGroup = arg.getString(PAGEITEMPAGEGROUP);
        String bizapptype = arg.getString("bizapptype");
        String bizAppId = arg.getString(KEY_BIZAPPID);
        String bizUnitId = arg.getString(KEY_BIZUNITID);
        this.getPageCache().put(SORTBIZPAGEGROUP, SortBizPageGroup);
        this.getPageCache().put(DEVICEGROUP, deviceGroup);
        this.getPageCache().put(PAGEITEMPAGEGROUP, pageItemPageGroup);
        this.getPageCache().put(KEY_BIZUNITID, bizUnitId);
        this.getPageCache().put(KEY_BIZAPPID, bizAppId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_entrance");
        parameter.setCaption(ResManager.loadKDString("创建向导", "BizPageListPlugin_45", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        if (bizapptype != null) {
            parameter.setCustomParam("bizAppType", bizapptype);
        }
        parameter.setCustomParam(KEY_BIZAPPID, bizAppId);
        parameter.setCustomParam(KEY_BIZUNITID, bizUnitId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, "newPageWindowClose");
        parameter.setCloseCallBack(callBack);
        parameter.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(parameter);
    }

    //删除分组页面
    private void deletePageConfirm(JSONObject arg) {
        String bizAppId = arg.getString(KEY_BIZAPPID);
        Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, "deletepage", "form");
        if (!(Boolean) per.get(KEY_SUCCESS)) {
            String message = (String) per.get(KEY_MESSAGE);
            this.getView().showTipNotification(message);
            return;
        }
        Map<String, Object> lock = GitPermissionUtil.verifyLock(arg, "deletepage");
        if (!(Boolean) lock.get(KEY_SUCCESS)) {
            String message = (String) lock.get(KEY_MESSAGE);
            this.getView().showTipNotification(message);
            return;
        }
        // deletepage is not in editOp, so production is handled here instead. Only print templates
        // may be deleted, and a form that cannot be loaded counts as not deletable.
        if (EnvTypeHelper.isProductEnv()) {
            boolean enableDelete = false;
            String formId = arg.getString(FORMID);
            if (StringUtils.isNotBlank(formId)) {
                DynamicObject form = BusinessDataServiceHelper.loadSingleFromCache(formId, BOS_FORMMETA, "modeltype");
                String modelType = (form == null) ? "" : form.getString("modeltype");
                if (StringUtils.isNotBlank(modelType) && "PrintModel".equals(modelType)) {
                    enableDelete = true;
                }
            }
            if (!enableDelete) {
                String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据", "PageListLayoutPlugin_20", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                this.getView().showErrorNotification(errorMsg);
                return;
            }
        }
        if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }
        boolean hasPermission = AppUtils.checkPagePermission("bos_devportal_bizpagelist", "4715e1f1000000ac");
        if (!hasPermission) {
            this.getView().showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。", "BizPageListPlugin_22", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        String formId = arg.getString(FORMID);
        boolean checkDeleteResource = AppUtils.checkDeleteResource(formId, bizAppId, this.getView(), "page", DEVPORTAL);
        if (!checkDeleteResource) {
            return;
        }
        String formName = arg.getString(FORMNAME);
        String bizUnitId = arg.getString(KEY_BIZUNITID);
        String isCollection = arg.getString(ISCOLLECTION);
        String jSessionId = arg.getString(SVNMSG);
        String SortBizPageGroup = arg.getString(SORTBIZPAGEGROUP);
        String deviceGroup = arg.getString(DEVICEGROUP);
        String pageItemPageGroup = arg.getString(PAGEITEMPAGEGROUP);
        // Each page source entry is "formId-isCollection". For example, form "abc" that is
        // collected gives "abc-true". handleSourceDeleteCallBack splits entries in this format on
        // "-", so a form id must never contain a hyphen.
        String source = formId + "-" + isCollection;
        JSONArray pageArray = new JSONArray();
        pageArray.add(source);
        // Cached for handlePageDeleteCallBack. The app id here uses the camelCase BIZAPPID key.
        this.getPageCache().put(BIZAPPID, bizAppId);
        this.getPageCache().put(SORTBIZPAGEGROUP, SortBizPageGroup);
        this.getPageCache().put(DEVICEGROUP, deviceGroup);
        this.getPageCache().put(PAGEITEMPAGEGROUP, pageItemPageGroup);
        this.getPageCache().put(FORMID, formId);
        this.getPageCache().put(KEY_BIZUNITID, bizUnitId);
        this.getPageCache().put(ISCOLLECTION, isCollection);

        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devportal_confirmdel");
        parameter.setCustomParam("message",
                ResManager.loadKDString("确定删除页面\" ", "BizPageListPlugin_46", BOS_DEVPORTAL_PLUGIN, new Object[0]) + formName + ResManager.loadKDString(" \" 吗?", "BizPageListPlugin_47", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        parameter.setCustomParam(KEY_SOURCE, pageArray.toJSONString());
        parameter.setCustomParam("type", "page");
        parameter.setCustomParam(KEY_BIZAPPID, bizAppId);
        parameter.setCustomParam(KEY_BIZUNITID, bizUnitId);
        parameter.setCustomParam(JSESSIONID, jSessionId);
        parameter.setCloseCallBack(new CloseCallBack(this, "pageDeleteCallBack"));
        this.getView().showForm(parameter);
    }

    //打开页面设计
    private void gotoPageDesigner(JSONObject arg) {
        String id = arg.getString("id");
        DevportalUtil.gotoPageDesinger(this.getView(), id, BOS_DEVPORTAL_BIZPAGELIST);
    }

    //收藏页面
    private void collectPage(JSONObject arg) {
        String bizAppId = arg.getString(KEY_BIZAPPID);
        String bizPageId = arg.getString(BIZPAGEID);
        String userid = RequestContext.get().getUserId();
        QFilter q1 = new QFilter(BIZAPP, "=", bizAppId);
        QFilter q2 = new QFilter("user", "=", Long.valueOf(userid));
        QFilter q3 = new QFilter("bizpage", "=", bizPageId);
        QFilter[] filters = {q1, q2, q3};
        // Toggles the shortcut. An existing shortcut for this user, app and page is deleted;
        // otherwise a new one is saved. The client receives the new state.
        boolean exists = QueryServiceHelper.exists(BOS_DEVPORTAL_SHORTCUT, filters);
        JSONObject data = new JSONObject();
        if (exists) {
            // 已存在则取消收藏
            String pkId = QueryServiceHelper.queryOne(BOS_DEVPORTAL_SHORTCUT, "id", filters).getString("id");
            String[] pkIds = {pkId};
            MainEntityType met = EntityMetadataCache.getDataEntityType(BOS_DEVPORTAL_SHORTCUT);
            DeleteServiceHelper.delete(met, pkIds);
            AppUtils.addLog(BOS_FORMMETA, ResManager.loadKDString("取消收藏", "BizPageListPlugin_55", BOS_DEVPORTAL_PLUGIN, new Object[0]), ResManager.loadKDString("取消表单的收藏", "BizPageListPlugin_56", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            data.put(IS_COLLECTION, Boolean.FALSE);
        } else {
            // 不存在则收藏
            DynamicObject shortcut = BusinessDataServiceHelper.newDynamicObject(BOS_DEVPORTAL_SHORTCUT);
            shortcut.set("user", Long.valueOf(userid));
            shortcut.set(BIZAPP, bizAppId);
            shortcut.set("bizpage", bizPageId);

            MainEntityType met = EntityMetadataCache.getDataEntityType(BOS_DEVPORTAL_SHORTCUT);
            SaveServiceHelper.save(met, new DynamicObject[]{shortcut});
            AppUtils.addLog(BOS_FORMMETA, ResManager.loadKDString("收藏", "BizPageListPlugin_57", BOS_DEVPORTAL_PLUGIN, new Object[0]), ResManager.loadKDString("保存表单的收藏", "BizPageListPlugin_58", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            data.put(IS_COLLECTION, Boolean.TRUE);
        }
        this.getView().getService(IClientViewProxy.class).addAction("isCollected", data);
    }

    //插入页面时选择页面
    private void openMovePageWindow(JSONObject arg) {
        String bizAppId = arg.getString(KEY_BIZAPPID);
        String bizUnitId = arg.getString(KEY_BIZUNITID);
        String bizCloudId = this.getPageCache().get(BIZCLOUDID);
        // Ids are cached before the unit check, so they are stored even when the dialog does not
        // open.
        this.getPageCache().put(BIZUNITID, bizUnitId);
        this.getPageCache().put(BIZAPPID, bizAppId);
        AppFunctionPacketElement unitObject = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
        if (unitObject == null || StringUtils.isBlank(bizUnitId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中一个功能分组，在功能分组下引入页面。", "BizPageListPlugin_59", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devportal_insertpage");
        parameter.setCustomParam(BIZ_CLOUDID, bizCloudId);
        parameter.setCustomParam(KEY_BIZAPPID, bizAppId);
        parameter.setCustomParam(KEY_BIZUNITID, bizUnitId);
        // The same random id serves as the dialog's page id and is also passed as its pageId
        // parameter.
        String pageId = UUID.randomUUID().toString();
        parameter.setPageId(pageId);
        parameter.setCustomParam("pageId", pageId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "insert_page"));
        this.getView().showForm(parameter);
    }

    //页面预览与调试
    private void preview(JSONObject arg) {
        if (arg != null) {
            Map<String, Object> map = new HashMap<>();
            String devType = arg.getString(DEVTYPE);
            String modelType = arg.getString(MODELTYPE);
            String tag = arg.getString("tag");
            // Card models are shown on the client through a showForm action instead of the preview
            // dialog. A blank number does nothing.
            if ("CardModel".equals(modelType)) {
                String formNumber = arg.getString(KEY_NUMBER);
                if (StringUtils.isBlank(formNumber)) {
                    return;
                }
                String formId = arg.getString(FORMID);
                FormMetadata meta = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
                Map<String, Object> config = new HashMap<>(16);
                config.put("type", "cardform");
                config.put("formId", formNumber);
                config.put("appId", BizAppServiceHelp.getAppIdByFormNum(formNumber));
                config.put("pageId", this.getView().getPageId());
                config.put("language", meta.getRootAp().getLanguage());
                if (meta.getRootAp().getWidth() != null) {
                    config.put("width", meta.getRootAp().getWidth().toString());
                }
                if (meta.getRootAp().getHeight() != null) {
                    config.put("height", meta.getRootAp().getHeight().toString());
                }
                config.put("backgroundColor", meta.getRootAp().getBackColor());
                Style style = meta.getRootAp().getStyle();
                if (style != null) {
                    config.put("style", style.getStyle());
                }
                String mobDomainUrl = UrlService.getMobileDomainContextUrl();
                config.put("ajaxUrl", mobDomainUrl);
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.addAction("showForm", config);
                return;
            }

            // For dev type 2, or dev type 1 with tag 2, the name and number come from the runtime
            // form found through the master id. The arg values are kept when either the config or
            // the root is missing.
            if ("2".equals(devType) || ("1".equals(devType) && "2".equals(tag))) {
                String masterId = arg.getString(KEY_MASTERID);
                String formNumber = MetadataDao.getNumberById(masterId);
                FormConfig formConfig = FormMetadataCache.getFormConfig(formNumber);
                FormRoot formRoot = FormMetadataCache.getRootControl(formNumber);
                String name = arg.getString("name");
                String number = arg.getString(KEY_NUMBER);
                if ((formConfig != null) && (formRoot != null)) {
                    name = formConfig.getCaption().getLocaleValue();
                    number = formRoot.getKey();
                }
                map.put(FORMNAME, name);
                map.put("formnumber", number);
            } else {
                map.put(FORMNAME, arg.getString("name"));
                map.put("formnumber", arg.getString(KEY_NUMBER));
            }
            map.put(DEVTYPE, devType);
            map.put(FORMID, arg.getString(FORMID));
            map.put(MODELTYPE, modelType);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_pagepreview");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParams(map);
            parameter.setCaption(ResManager.loadKDString("预览与调试", "BizPageListPlugin_60", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            this.getView().showForm(parameter);
        }
    }

    //导入页面
    private void importPage(JSONObject arg) {
        if (EnvTypeHelper.isProductEnv()) {
            String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据", "PageListLayoutPlugin_20", BOS_DEVPORTAL_PLUGIN, new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return;
        }
        // The app id is read from the appid key here, not bizappid.
        String bizAppId = arg.getString(APPID);
        this.getPageCache().put(BIZAPPID, bizAppId);
        String selectedUnitId = arg.getString("selectedunitid");
        if (StringUtils.isBlank(selectedUnitId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先创建功能分组。", "BizPageListPlugin_61", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }

        Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, "importpage", "form");
        if (!(Boolean) per.get(KEY_SUCCESS)) {
            String message = (String) per.get(KEY_MESSAGE);
            this.getView().showTipNotification(message);
            return;
        }

        this.getPageCache().put("selectedUnitId", selectedUnitId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_importpage");
        parameter.setCustomParam(KEY_BIZUNITID, selectedUnitId);
        parameter.setCustomParam(KEY_BIZAPPID, bizAppId);
        CloseCallBack callBack = new CloseCallBack(this, "importpagecallback");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
        // The log entry is written when the dialog opens, whatever the import's outcome.
        AppUtils.addLog(BOS_FORMMETA, ResManager.loadKDString("导入", "BizPageListPlugin_62", BOS_DEVPORTAL_PLUGIN, new Object[0]), ResManager.loadKDString("导入表单", "BizPageListPlugin_63", BOS_DEVPORTAL_PLUGIN, new Object[0]));
    }

    //导出页面
    private void exportPage(JSONObject arg) {
        Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, "", "form");
        if (!(Boolean) per.get(KEY_SUCCESS)) {
            String message = (String) per.get(KEY_MESSAGE);
            this.getView().showTipNotification(message);
            return;
        }
        Map<String, Object> lock = GitPermissionUtil.verifyLock(arg, "");
        if (!(Boolean) lock.get(KEY_SUCCESS)) {
            String message = (String) lock.get(KEY_MESSAGE);
            this.getView().showTipNotification(message);
            return;
        }
        String bizAppId = arg.getString(KEY_BIZAPPID);
        String bizFormid = arg.getString(BIZID);
        String bizFormNumber = arg.getString(BIZNUMBER);
        String bizunitId = arg.getString(KEY_BIZUNITID);
        this.getPageCache().put(KEY_BIZAPPID, bizAppId);
        this.getPageCache().put("bizformid", bizFormid);
        this.getPageCache().put("bizformnumber", bizFormNumber);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.loadKDString("导出页面", "BizPageListPlugin_64", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        parameter.setCustomParam(KEY_BIZAPPID, bizAppId);
        parameter.setCustomParam(KEY_BIZUNITID, bizunitId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_exportsource");
        parameter.setCustomParam(BIZID, bizFormid);
        parameter.setCustomParam("bizformnumber", bizFormNumber);
        parameter.setCustomParam("type", PAGETYPE);
        CloseCallBack callBack = new CloseCallBack(this, "exportsourcecallback");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
        // The log entry is written when the dialog opens, whatever the export's outcome.
        AppUtils.addLog(BOS_FORMMETA,
                ResManager.loadKDString("导出", "BizPageListPlugin_65", BOS_DEVPORTAL_PLUGIN, new Object[0]),
                ResManager.loadKDString("导出表单", "BizPageListPlugin_66", BOS_DEVPORTAL_PLUGIN, new Object[0]));
    }

    //快速继承页面
    private void fastInheritPage(JSONObject arg) {
        Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, "fastinherit", "form");
        if (!(Boolean) per.get(KEY_SUCCESS)) {
            String message = (String) per.get(KEY_MESSAGE);
            this.getView().showTipNotification(message);
            return;
        }
        Map<String, Object> lock = GitPermissionUtil.verifyLock(arg, "fastinherit");
        if (!(Boolean) lock.get(KEY_SUCCESS)) {
            String message = (String) lock.get(KEY_MESSAGE);
            this.getView().showTipNotification(message);
            return;
        }

        String bizAppId = arg.getString(APPID);
        String bizUnitId = arg.getString(UNITID);
        AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String refAppId = metadata.getAppElement().getRefAppId();
        // Candidate apps: the current app, its referenced app and, for dev type 2, every app on
        // the inherit path. For example, path "a,b" adds a and b.
        ArrayList<String> list = new ArrayList<>();
        list.add(bizAppId);
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(BOS_FORMMETA, false);
        if (listShowParameter != null) {
            listShowParameter.setCaption(ResManager.loadKDString("表单选择页面", "BizPageListPlugin_67", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            listShowParameter.setFormId("bos_devp_formtreelistf7");
            if (StringUtils.isNotBlank(refAppId)) {
                list.add(refAppId);
            }
            //继承路径上的应用都添加到应用集合中
            String appType = metadata.getDevType();
            String inheritPath = metadata.getInheritPath();
            if ("2".equals(appType)) {
                if (inheritPath.contains(",")) {
                    String[] inheritPaths = inheritPath.split(",");
                    for (String inherit : inheritPaths) {
                        list.add(inherit);
                    }
                } else {
                    list.add(inheritPath);
                }
            }
            listShowParameter.setCustomParam(BIZAPPIDS, list);
            List<QFilter> qFilters = new ArrayList<>();
            //排除打印模型、type为2以及不允许继承的表单
            QFilter filter = new QFilter(MODELTYPE, "!=", "PrintModel");
            QFilter filter1 = new QFilter(ISINHERIT, "!=", "0");
            listShowParameter.setCustomParam("runtime", Boolean.FALSE);
            QFilter q = new QFilter("type", "!=", "2");
            filter.and(q);
            if ("2".equals(appType)) {
                this.getPageCache().put(APPTYPE, "2");
            }
            qFilters.add(filter);
            qFilters.add(filter1);
            ListFilterParameter listFilterParameter = new ListFilterParameter(qFilters, null);
            listShowParameter.setListFilterParameter(listFilterParameter);
            CloseCallBack callBack = new CloseCallBack(this, "fastInheritCallBack");
            listShowParameter.setCloseCallBack(callBack);
            this.getView().showForm(listShowParameter);
            //获取引用应用信息，用于继承页面
            this.getPageCache().put(UNITID, bizUnitId);
            this.getPageCache().put(CURRENTAPPID, bizAppId);
            this.getPageCache().put(BIZAPPIDS, SerializationUtils.toJsonString(list));
        }
    }

    //复制页面
    private void copyPage(JSONObject arg) {
        Object appId = arg.get("appId");
        // appId fills bizappid only when bizappid is absent.
        if (appId != null && arg.get(KEY_BIZAPPID) == null) {
            arg.put(KEY_BIZAPPID, appId);
        }
        Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, "", "app");
        if (!(Boolean) per.get(KEY_SUCCESS)) {
            String message = (String) per.get(KEY_MESSAGE);
            this.getView().showTipNotification(message);
            return;
        }

        String id = arg.getString("id");
        String modelType = "";
        if (StringUtils.isNotBlank(id)) {
            // Reads the design row directly from the metadata database. A missing row ends the
            // method without a message.
            String selectSql = " select fid,fentityid,fmodeltype,ftype from t_meta_formdesign where fid= ? ";
            List<SqlParameter> params = new ArrayList<>(10);
            params.add(new SqlParameter("fid", Types.VARCHAR, id));
            DataSet dataSet = null;
            try {
                dataSet = DB.queryDataSet(BizPageListPlugin.class.getName(), DBRoute.meta, selectSql, params.toArray(new SqlParameter[0]));
                Row firstRow = dataSet.hasNext() ? dataSet.next() : null;
                if (firstRow == null) {
                    return;
                }

                modelType = firstRow.getString("fmodeltype");

                // A print model is blocked only when old print is closed. Any other model must be
                // a bill or base form, must not be type 2, and must be the entity's own form (fid
                // equal to fentityid) rather than a layout.
                if ("PrintModel".equals(modelType)) {
                    if (this.getOrCreateDesignService().isOldPrintClose()) {
                        this.getView().showTipNotification(ResManager.loadKDString("旧打印模版已不再支持复制，请使用新打印。", "BizPageListPlugin_91", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                        return;
                    }
                } else {
                    if (!enableCopy(modelType)) {
                        this.getView().showTipNotification(ResManager.loadKDString("该单据类型不支持复制。", "BizPageListPlugin_93", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                        return;
                    }
                    if (StringUtils.equals("2", firstRow.getString("ftype"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("扩展单据不支持复制。", "BizPageListPlugin_92", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                        return;
                    }
                    if (!StringUtils.equals(firstRow.getString("fid"), firstRow.getString("fentityid"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("布局不支持复制。", "BizPageListPlugin_94", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                        return;
                    }
                }
            } catch (Exception e) {
                // An exception during the checks is only logged. The copy dialog then still opens
                // with whatever modelType had been read, possibly empty.
                log.error(e);
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        }

        FormShowParameter parameter = new FormShowParameter();
        // Print templates use the copy-page dialog; every other model uses the form-copy dialog.
        if (StringUtils.equals("PrintModel", modelType)) {
            parameter.setFormId("bos_devportal_copypage");
        } else {
            parameter.setFormId("bos_devportal_formcopy");
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("pagename", arg.getString("name"));
        parameter.setCustomParam(PAGENUMBER, arg.getString(KEY_NUMBER));
        parameter.setCustomParam(KEY_BIZAPPID, arg.getString(KEY_BIZAPPID));
        parameter.setCustomParam(KEY_BIZUNITID, arg.getString(KEY_BIZUNITID));
        parameter.setCustomParam("bizformid", arg.getString("id"));
        this.getPageCache().put(KEY_BIZUNITID, arg.getString(KEY_BIZUNITID));
        CloseCallBack callBack = new CloseCallBack(this, "copypagecallback");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    private boolean enableCopy(String modelType) {
        // Only BillFormModel and BaseFormModel can be copied.
        switch (modelType) {
            case "BillFormModel":
            case "BaseFormModel":
                return true;
        }
        return false;
    }

    //移动页面算法
    private void movePage(JSONObject arg) {
        if (arg == null) {
            this.getView().showMessage(ResManager.loadKDString("movePage接收的参数为null", "BizPageListPlugin_68", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, "", "form");
        if (!(Boolean) per.get(KEY_SUCCESS)) {
            String message = (String) per.get(KEY_MESSAGE);
            this.getView().showTipNotification(message);
            return;
        }
        Map<String, Object> lock = GitPermissionUtil.verifyLock(arg, "");
        if (!(Boolean) lock.get(KEY_SUCCESS)) {
            String message = (String) lock.get(KEY_MESSAGE);
            this.getView().showTipNotification(message);
            return;
        }
        String bizAppId = arg.getString(KEY_BIZAPPID);
        String bizUnitId = arg.getString(KEY_BIZUNITID);
        String bizFormId = arg.getString(BIZID);
        String entityId = arg.getString(ENTITYID);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devportal_movepage");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(KEY_BIZAPPID, bizAppId);
        parameter.setCustomParam(KEY_BIZUNITID, bizUnitId);
        parameter.setCustomParam("bizformid", bizFormId);
        parameter.setCustomParam("bizentityid", entityId);
        CloseCallBack callBack = new CloseCallBack(this, "movepagecallback");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    //查看层次
    private void view(JSONObject arg) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devportal_hierarchy");

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(FORMID, arg.get(BIZID));

        CloseCallBack callBack = new CloseCallBack(this, "viewcallback");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    //扩展页面
    private void extendForm(JSONObject arg) {
        String extbizAppId = arg.getString(KEY_BIZAPPID);
        String bizUnitId = arg.getString(KEY_BIZUNITID);
        String bizformId = arg.getString(BIZID);
        String bizPageName = arg.getString(BIZNAME);
        String bizPageNumber = arg.getString(BIZNUMBER);
        String modelType = arg.getString(MODELTYPE);
        String selectFields = "isextended,modeltype";
        DynamicObject oriForm = BusinessDataServiceHelper.loadSingleFromCache(bizformId, BOS_FORMMETA, selectFields);
        // A form that cannot be loaded counts as extendable.
        boolean isExtended = oriForm == null ? true : oriForm.getBoolean(ISEXTENDED);
        if (!isExtended) {
            this.getView().showTipNotification(ResManager.loadKDString("本页面不允许被扩展。", "PageListLayoutPlugin_22", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        if (oriForm != null) {
            // A PCLayout card is replaced by the original form's own model type.
            if ("PCLayout".equals(modelType)) {
                modelType = oriForm.getString(MODELTYPE);
            }
        }
        String entityId = arg.getString(ENTITYID);
        String count = DevportalUtil.getParallelExtCountByIsv(bizformId, BOS_FORMMETA, "parentid");
        // The page can be extended only when the returned count is exactly "0".
        if ("0".equals(count)) {
            this.getPageCache().put(KEY_BIZUNITID, bizUnitId);
            this.getPageCache().put("extbizAppId", extbizAppId);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_extappextpage");
            parameter.setCustomParam("extBizAppId", extbizAppId);
            parameter.setCustomParam("oriBizunitId", bizUnitId);
            parameter.setCustomParam("oriFormId", bizformId);
            parameter.setCustomParam("oriBizPageName", bizPageName);
            parameter.setCustomParam("oriBizPageNumber", bizPageNumber);
            parameter.setCustomParam("modelType", modelType);
            parameter.setCustomParam(ENTITYID, entityId);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(ResManager.loadKDString("扩展页面", "BizPageListPlugin_69", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            CloseCallBack callBack = new CloseCallBack(this, "extendPageWindowClose");
            parameter.setCloseCallBack(callBack);
            this.getView().showForm(parameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("该页面只允许扩展1次。", "BizPageListPlugin_70", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }
    }

    //刷新卡片列表界面
    private void refreshListFormLayout(JSONArray pageArray, String bizUnitId, String bizAppId, String deviceType,
                                       String bizPageModelType, String sortBizPageGroupType) {

        // Does nothing until initPageList has created the embedded list.
        if (this.getPageCache().get(PAGELISTPAGEID) != null) {
            String pageListPageId = this.getPageCache().get(PAGELISTPAGEID);
            IFormView view = this.getView().getView(pageListPageId);
            if (view != null) {
                // The new table data goes in as a custom parameter and the filters go into that
                // view's cache, before its model is recreated.
                view.getFormShowParameter().setCustomParam("tabledata", pageArray.toJSONString());
                IPageCache cache = view.getService(IPageCache.class);
                cache.put("bizunitid", bizUnitId);
                cache.put("bizappid", bizAppId);
                cache.put("bizcloudid", this.getPageCache().get(BIZCLOUDID));
                cache.put("devicetype", deviceType);
                cache.put("pagetype", bizPageModelType);
                cache.put("sortrule", sortBizPageGroupType);
                view.getModel().beginInit();
                view.getModel().createNewData();
                view.getModel().endInit();
                view.updateView();
                // Sends the other view's changes to the client.
                this.getView().sendFormAction(view);
            }
        }
    }

    private void writeLog(String formId, String formNumber, MetaLogType type) {
        // A failure to write the log is only logged, never thrown, so the caller's change stands.
        try {
            long fid = DB.genGlobalLongId();
            MetadataLogService logService = ServiceFactory.getService(MetadataLogService.class);
            logService.addMetaLog(formId, formNumber, type.getValue(), fid, MetaType.Form.getValue());
        } catch (Exception e) {
            log.error("保存元数据日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * Created by class name through TypesContainer, so the designer class is needed only at run
     * time.
     */
    private IFormDesignService getOrCreateDesignService() {
        if (formDesignService == null) {
            formDesignService = (IFormDesignService) TypesContainer.createInstance("kd.bos.designer.PrintDesignerService");
        }
        return formDesignService;
    }
}
