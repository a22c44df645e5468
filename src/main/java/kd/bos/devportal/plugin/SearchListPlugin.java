/*
 * Backs a quick-search list on the developer portal home page. When the form opens with a
 * non-blank "searchtext" custom parameter, it searches apps, pages and plugin scripts whose
 * number, name or id contain that text, and sends the three result arrays to the client in one
 * REFRESHSEARCHLIST action. Clicks on the custom list reach itemClick, which parses the item key
 * as JSON and picks a navigation helper by operation key: page designer, page or script location,
 * a KDE form in a new window, or resetting the parent view's app page. The page and script
 * searches each keep a per-call map of app metadata keyed by app id.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BizCustomList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.util.GitPermissionUtil;

/**
 * 开发门户新版首页-快速查询插件
 */
public class SearchListPlugin extends AbstractFormPlugin {
    /**
     * Used by the three search methods to record a row's exception, so that one bad row is skipped
     * instead of aborting the whole result list.
     */
    private final static Log log = LogFactory.getLog(SearchListPlugin.class);

    /**
     * Resource project name passed to every ResManager.loadKDString call here, together with the
     * message key.
     */
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String BIZUNITID = "bizunitid";
    private static final String BIZAPPID = "bizappid";
    private static final String BIZCLOUDID = "bizcloudid";
    private static final String KEY_NUMBER = "number";
    /**
     * Sort order shared by the app query and the page queries.
     */
    private static final String NAME_ASC = "name asc";
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    private static final String BIZCLOUD = "bizcloud";
    private static final String BASEDATAFIELD = "basedatafield";
    private static final String MODELTYPE = "modeltype";
    private static final String BIZAPP = "bizapp";
    private static final String BIZUNIT = "bizunit";


    /**
     * 注册事件监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the custom list's listener; without it the list's item clicks
        // would not reach itemClick.
        BizCustomList searchList = this.getView().getControl("bizcustomlistap");
        searchList.addCustomListListener(this);
    }

    @Override
    public void afterBindData(EventObject evt) {
        // The search text comes only from the show parameter. When it is null or blank, no search
        // runs and no REFRESHSEARCHLIST action is sent.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String value = (String) parameter.getCustomParam("searchtext");
        if (StringUtils.isNotBlank(value)) {
            searchByNumberOrNameOrId(value);
        }
    }

    /**
     * 响应点击
     *
     * @param evt
     */
    public void itemClick(ItemClickEvent evt) {
        String operationKey = evt.getOperationKey();
        // The item key must be JSON object text carrying the target's ids. A null item key gives a
        // null arg, which leads to the error branch below.
        JSONObject arg = evt.getItemKey() == null ? null : (JSONObject) JSON.parse(evt.getItemKey());
        if (StringUtils.isNotBlank(operationKey) && arg != null) {
            switch (operationKey) {
                case "gotopagedesigner":
                    gotoPageDesigner(arg);
                    break;
                case "goto_bizapp":
                    gotobizApp(arg);
                    break;
                case "goto_bizpage":
                    gotobizPage(arg);
                    break;
                case "gotoscriptpos":
                    gotoScriptPos(arg);
                    break;
                case "gotokde":
                    gotoKDE(arg);
                    break;
                // "search" is accepted but does nothing here, and unmatched operation keys also
                // fall through silently.
                case "search":
                    break;
            }
        } else {
            // Reached when the operation key is blank or the item key is null, and shows a
            // localized error notification.
            getView().showErrorNotification(ResManager.loadKDString("\u4f20\u5165\u53c2\u6570\u4e3a\u7a7a\u3002", "SearchListPlugin_0", BOS_DEVPORTAL_PLUGIN));
        }
    }

    /**
     * 跳转到页面设计器
     *
     * @param arg
     */
    private void gotoPageDesigner(JSONObject arg) {
        String id = arg.getString("id");
        // Passes the clicked page's form id, together with the fixed page-list form key, to the
        // designer helper.
        DevportalUtil.gotoPageDesinger(getView(), id, "bos_devportal_bizpagelist");
    }

    /**
     * 应用
     *
     * @param arg
     */
    private void gotobizApp(JSONObject arg) {
        resetAppPage(arg);
    }

    /**
     * 页面
     *
     * @param arg
     */
    private void gotobizPage(JSONObject arg) {
        //未指定时界面不再显示引导
        arg.putIfAbsent("isneedguide", Boolean.FALSE);
        // Locates the page resource. The isneedguide default set above travels inside the same arg
        // object.
        DevportalUtil.locateResourcePos(arg, this.getView(), "page");
    }

    /**
     * 跳转到脚本位置
     *
     * @param arg
     */
    private void gotoScriptPos(JSONObject arg) {
        // Uses the same location helper as pages, but with the "script" resource type.
        DevportalUtil.locateResourcePos(arg, this.getView(), "script");
    }

    /**
     * 跳转到KDE页面
     */
    private void gotoKDE(JSONObject arg) {
        // The permission check runs before any id is read. When "success" is false, its message is
        // shown as a tip and nothing opens.
        Map<String, Object> permissionResult = GitPermissionUtil.verifyPermission(arg, "", "app");
        if (!(Boolean) permissionResult.get("success")) {
            getView().showTipNotification((String) permissionResult.get("message"));
            return;
        }
        String bizUnitId = arg.getString(BIZUNITID);
        // A blank unit id stops the jump with the same message used below for a unit that is not
        // found.
        if (StringUtils.isBlank(bizUnitId)) {
            getView().showMessage(ResManager.loadKDString("\u5f53\u524d\u811a\u672c\u6240\u5c5e\u529f\u80fd\u5206\u7ec4\u4e0d\u5b58\u5728\uff0c\u65e0\u6cd5\u8df3\u8f6c\u3002", "SearchListPlugin_1", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        String bizAppId = arg.getString(BIZAPPID);
        // The loop keeps flag TRUE unless some function packet id equals bizUnitId. For example,
        // with packet ids A and B and bizUnitId B, flag becomes FALSE and the KDE form opens.
        AppMetadata appInfo = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        Boolean flag = Boolean.TRUE;
        for (AppFunctionPacketElement funcPacket : appInfo.getAppFunctionPackets()) {
            String unitId = funcPacket.getId();
            if (bizUnitId.equals(unitId)) {
                flag = Boolean.FALSE;
                break;
            }
        }
        if (flag) {
            getView().showMessage(ResManager.loadKDString("\u5f53\u524d\u811a\u672c\u6240\u5c5e\u529f\u80fd\u5206\u7ec4\u4e0d\u5b58\u5728\uff0c\u65e0\u6cd5\u8df3\u8f6c\u3002", "SearchListPlugin_1", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        // Opens the KDE form in a new window. The app id and script id come from the clicked item,
        // while the cloud id comes from the loaded app metadata.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        parameter.setFormId("bos_devp_kde");
        parameter.setCustomParam(BIZAPPID, arg.get("bizappid"));
        parameter.setCustomParam(BIZCLOUDID, appInfo.getBizCloudID());
        parameter.setCustomParam("bizscriptid", arg.get("id"));
        this.getView().showForm(parameter);
    }

    /**
     * 根据编码或者名称或者id查询数据
     *
     * @param condition
     */
    private void searchByNumberOrNameOrId(String condition) {
        // Each search wraps the text as a contains pattern for LIKE, so "sal" becomes "%sal%" and
        // matches any value containing "sal".
        JSONArray appItems = this.searchAppData("%" + condition + "%");
        JSONArray pageItems = this.searchPageData("%" + condition + "%");
        JSONArray scriptItems = this.searchScriptData("%" + condition + "%");

        JSONObject data = new JSONObject();
        data.put("appitems", appItems);
        data.put("pageitems", pageItems);
        data.put("scriptitems", scriptItems);
        // carditems is always sent as an empty array alongside the three search results.
        data.put("carditems", new JSONArray());
        data.put("value", condition);
        this.getView().getService(IClientViewProxy.class).addAction("REFRESHSEARCHLIST", data);
    }

    /**
     * 查询应用
     *
     * @param condition 条件
     * @return
     */
    private JSONArray searchAppData(String condition) {
        // Collects app ids already emitted, so that repeated rows for the same app produce only
        // one entry.
        List<String> idList = new ArrayList<>();
        JSONArray appArray = new JSONArray();
        String selectFields = "id, number, name, bizcloud, image";
        QFilter qNumber = new QFilter("number", QCP.like, condition);
        QFilter qName = new QFilter("name", QCP.like, condition);
        QFilter qId = new QFilter("id", QCP.like, condition);
        // The three conditions are OR'ed into one filter, so a row matches when its number, name
        // or id matches.
        QFilter[] filters = new QFilter[]{qNumber.or(qName).or(qId)};
        // try-with-resources closes the DataSet even if iteration throws.
        try (DataSet result = QueryServiceHelper.queryDataSet(BOS_DEVPORTAL_BIZAPP, BOS_DEVPORTAL_BIZAPP, selectFields, filters, NAME_ASC)) {
            for (Iterator<Row> iterator = result.iterator(); iterator.hasNext(); ) {
                // The per-row try logs the exception and moves on to the next row.
                try {
                    Row row = iterator.next();
                    if (idList.contains(row.getString("id"))) {
                        continue;
                    }
                    idList.add(row.getString("id"));
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", row.getString("id"));
                    jsonObject.put(KEY_NUMBER, row.getString(KEY_NUMBER));
                    // The name is taken with get rather than getString, so it keeps whatever value
                    // type the row returns.
                    jsonObject.put("name", row.get("name"));
                    // The query's bizcloud column is exposed to the client under the key
                    // bizcloudid.
                    jsonObject.put("bizcloudid", row.getString(BIZCLOUD));
                    jsonObject.put("image", row.getString("image"));
                    appArray.add(jsonObject);
                } catch (Exception e1) {
                    log.error(e1);
                }
            }
        }
        return appArray;
    }

    /**
     * 根据条件查询开发门户下的业务页面
     * @param condition
     * @return
     */
    private JSONArray searchPageData(String condition) {
        JSONArray pageArray = new JSONArray();
        //定义应用缓存
        Map<String, AppMetadata> appMetadataMap = new HashMap<>();
        //获取页面数据
        QFilter qName = new QFilter("name", QCP.like, condition);
        QFilter qNumber = new QFilter(KEY_NUMBER, QCP.like, condition);
        QFilter qId = new QFilter("id", QCP.like, condition);
        QFilter[] filters = new QFilter[]{qName.or(qNumber).or(qId)};
        String selectFields = "id,number,name,modeltype,type,basedatafield";
        String unitRelFormSelectFields = "bizapp,bizunit,form";
        String bizAppselectFields = "id,name appname,bizcloud";     //应用名称需另起别名，否则关联后会与页面的name字段冲突
        // Three queries are nested: form metas matching the text, every unit-to-form relation with
        // no filter, and every app with no filter.
        try (DataSet dsNameCondition = QueryServiceHelper.queryDataSet("bos_formmeta", "bos_formmeta", selectFields, filters, NAME_ASC);) {
            try (DataSet dsUnitRelForm = QueryServiceHelper.queryDataSet("bos_devportal_unitrelform", "bos_devportal_unitrelform", unitRelFormSelectFields, null, "form asc");) {
                try (DataSet dsApp = QueryServiceHelper.queryDataSet(BOS_DEVPORTAL_BIZAPP, BOS_DEVPORTAL_BIZAPP, bizAppselectFields, null, NAME_ASC)) {
                    // Joins the form metas to their unit relation on id = form, then joins that to
                    // the apps on bizapp = id. The final filter drops pages that have no app or
                    // unit relation. A form related to two units yields two rows, and nothing here
                    // removes such duplicates.
                    try (DataSet result = dsNameCondition
                            .join(dsUnitRelForm, JoinType.LEFT).on("id", "form")
                            .select(new String[]{"id", KEY_NUMBER, "name", MODELTYPE, "type", "basedatafield"}, new String[]{BIZAPP, "bizunit"}).finish()
                            .join(dsApp, JoinType.LEFT).on(BIZAPP, "id")
                            .select(new String[]{"id", KEY_NUMBER, "name", MODELTYPE, "type", "basedatafield", BIZAPP, "bizunit"}, new String[]{"appname", BIZCLOUD}).finish()
                            .filter("bizapp<>null and bizunit<>null")) {
                        for (Iterator<Row> iter = result.iterator(); iter.hasNext(); ) {
                            try {
                                Row row = iter.next();
                                String bizAppId = row.getString(BIZAPP);
                                String modelType = row.getString(MODELTYPE);
                                String bizUnitId = row.getString(BIZUNIT);

                                // basedatafield is compared with the form id below to decide which
                                // model type is reported.
                                String entityId = row.getString(BASEDATAFIELD);
                                JSONObject pageObject = new JSONObject();

                                //名称为空时（如打印页面）从元数据读取名称
                                String formId = row.getString("id");
                                pageObject.put("bizpageid", formId);
                                pageObject.put(KEY_NUMBER, row.getString(KEY_NUMBER));
                                // A blank name is read from the stored metadata instead. Print
                                // models are cast to PrintMetadata, and every other model type to
                                // FormMetadata.
                                if (StringUtils.isBlank(row.getString("name"))) {
                                    String formName = "";
                                    if ("PrintModel".equals(modelType)) {//打印模板
                                        PrintMetadata printMeta = (PrintMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
                                        formName = printMeta.getName().getLocaleValue();
                                    } else {
                                        FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
                                        formName = formMeta.getName().getLocaleValue();
                                    }
                                    pageObject.put("name", formName);
                                } else {
                                    pageObject.put("name", row.getString("name"));
                                }
                                //页面类型单据
                                if (!formId.equals(entityId) && !"PrintModel".equals(modelType) && !"MobileBillFormModel".equals(modelType) && !"QueryListModel".equals(modelType)) {
                                    pageObject.put(MODELTYPE, "PCLayout");
                                } else {
                                    pageObject.put(MODELTYPE, modelType);
                                }
                                pageObject.put(BIZAPPID, bizAppId);
                                pageObject.put(BIZUNITID, bizUnitId);
                                pageObject.put("bizappname", row.getString("appname"));
                                pageObject.put(BIZCLOUDID, row.getString(BIZCLOUD));

                                // Metadata is cached per call, so many pages of the same app load
                                // its metadata only once.
                                AppMetadata appMetadata = appMetadataMap.get(bizAppId);
                                if (appMetadata == null) {
                                    appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
                                    appMetadataMap.put(bizAppId, appMetadata);
                                }
                                // A row that fails this check is dropped before the isv, owner and
                                // unit fields are added.
                                if (StringUtils.isBlank(appMetadata)) {
                                    continue;
                                }
                                List<AppFunctionPacketElement> functionPackets = appMetadata.getAppFunctionPackets();

                                String appIsv = AppMetaServiceHelper.getIsvByApp(appMetadata);
                                pageObject.put("isv", appIsv);
                                pageObject.put("apptype", appMetadata.getDevType());
                                // isowner is true when the app's isv equals the current developer
                                // info from AppUtils.
                                pageObject.put("isowner", appIsv.equals(AppUtils.getDeveloperInfo()));
                                // The mobile flag is a prefix test, so MobileBillFormModel gives
                                // true and PrintModel gives false.
                                pageObject.put("ismobile", modelType.startsWith("Mob"));
                                // bizunitname and devtype are set only when a function packet
                                // matches the unit id. Otherwise the page is still added, just
                                // without those two fields.
                                for (AppFunctionPacketElement functionPacket : functionPackets) {
                                    if (functionPacket.getId().equals(bizUnitId)) {
                                        pageObject.put("bizunitname", functionPacket.getName().getLocaleValue());
                                        String pageType = row.getString("type");
                                        pageObject.put("devtype", pageType);
                                        break;
                                    }
                                }
                                pageArray.add(pageObject);
                            } catch (Exception e1) {
                                log.error(e1);
                            }

                        }
                    }
                }
            }
        }
        return pageArray;
    }

    /**
     * Searches plugin scripts by number, name or id and enriches each script with its app name and
     * function unit name from cached app metadata.
     */
    private JSONArray searchScriptData(String condition) {
        JSONArray scriptInfos = new JSONArray();
        //定义应用缓存
        Map<String, AppMetadata> appMetadataMap = new HashMap<>();
        // An id is recorded only after its script is added. A row that throws or is skipped
        // therefore does not block a later row with the same id.
        List<String> idList = new ArrayList();
        String selectFields = "id,txt_scriptname,txt_scriptnumber,cbox_script_type,bizunitid,bizappid";

        QFilter qNumber = new QFilter("txt_scriptnumber", QCP.like, condition);
        QFilter qName = new QFilter("txt_scriptname", QCP.like, condition);
        QFilter qId = new QFilter("id", QCP.like, condition);
        QFilter[] filters = new QFilter[]{qName.or(qNumber).or(qId)};
        // Results come back sorted by script number.
        try (DataSet result = QueryServiceHelper.queryDataSet("ide_pluginscript", "ide_pluginscript", selectFields, filters, "txt_scriptnumber asc")) {
            for (Iterator<Row> iterator = result.iterator(); iterator.hasNext(); ) {
                try {
                    Row script = iterator.next();
                    String id = script.getString("id");
                    if (idList.contains(id)) {
                        continue;
                    }
                    String bizUnitId = script.getString("bizunitid");
                    String bizAppId = script.getString("bizappid");
                    JSONObject scriptInfo = new JSONObject();
                    scriptInfo.put("id", id);
                    scriptInfo.put("name", script.get("txt_scriptname"));
                    scriptInfo.put(KEY_NUMBER, script.get("txt_scriptnumber"));
                    scriptInfo.put("type", script.get("cbox_script_type"));
                    scriptInfo.put(BIZUNITID, bizUnitId);
                    scriptInfo.put(BIZAPPID, bizAppId);

                    AppMetadata appMetadata = appMetadataMap.get(bizAppId);
                    if (appMetadata == null) {
                        appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
                        appMetadataMap.put(bizAppId, appMetadata);
                    }
                    // Scripts whose app metadata cannot be loaded are left out of the results.
                    if (appMetadata == null) {
                        continue;
                    }
                    // The app name comes from the metadata rather than from a joined query, unlike
                    // the page search.
                    scriptInfo.put("bizappname", appMetadata.getName().getLocaleValue());
                    List<AppFunctionPacketElement> functionPackets = appMetadata.getAppFunctionPackets();
                    for (AppFunctionPacketElement functionPacket : functionPackets) {
                        // As with pages, bizunitname stays unset when no packet id matches the
                        // script's unit id.
                        if (functionPacket.getId().equals(bizUnitId)) {
                            scriptInfo.put("bizunitname", functionPacket.getName().getLocaleValue());
                            break;
                        }
                    }
                    scriptInfos.add(scriptInfo);
                    idList.add(id);
                } catch (Exception e1) {
                    log.error(e1);
                }
            }
        }
        return scriptInfos;
    }

    /**
     * 重置应用页面列表
     *
     * @param args
     */
    private void resetAppPage(JSONObject args) {
        // Prepares the parent view to show the chosen app within its cloud.
        String bizAppId = args.getString(BIZAPPID);
        String bizCloudId = args.getString(BIZCLOUDID);

        // When the clicked item carries no cloud id, the cloud id is taken from the app's
        // metadata.
        if (StringUtils.isBlank(bizCloudId)) {
            AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            bizCloudId = appMetadata.getBizCloudID();
        }

        String bizCloudName = DevportalUtil.getBizCloudNameById(bizCloudId);
        // An unknown cloud name stops the reset and shows a tip that includes the cloud id.
        if (StringUtils.isBlank(bizCloudName)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u73af\u5883\u5e94\u7528\u6240\u5728\u7684\u4e1a\u52a1\u4e91\u3010", "SearchListPlugin_2", BOS_DEVPORTAL_PLUGIN) + bizCloudId + ResManager.loadKDString("\u3011\u4e0d\u5b58\u5728\u3002", "SearchListPlugin_3", BOS_DEVPORTAL_PLUGIN));
            return;

        }
        JSONArray cloudItems = DevportalUtil.getCloudsInfo(this.getView());
        JSONArray appItems = DevportalUtil.getAppsInfoByCloudId(bizCloudId, this.getView());
        // Switches the parent view's tab first, and sends the parent's pending form actions so the
        // tab change reaches the client.
        Tab tab = this.getView().getParentView().getControl("tabap");
        tab.activeTab("tabpageap1");
        this.getView().sendFormAction(this.getView().getParentView());
        JSONObject data = new JSONObject();
        data.put(BIZAPPID, bizAppId);
        data.put(BIZCLOUDID, bizCloudId);
        data.put("clouditems", cloudItems);
        data.put("appitems", appItems);
        data.put("bizcloudname", bizCloudName);
        // The client receives the selected app and cloud ids, the cloud and app lists, and the
        // cloud name in a single RESET_APPPAGE action.
        this.getView().getService(IClientViewProxy.class).addAction("RESET_APPPAGE", data);
    }
}
