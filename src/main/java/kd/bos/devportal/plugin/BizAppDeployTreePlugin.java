/*
 * Builds an installation package for one or more apps through a tabbed wizard. The left tree lists
 * each app's exportable metadata by kind, and checked nodes are copied to the right tree. SQL, jar
 * and static files are uploaded in later tabs. confirm then writes everything under a temp folder,
 * zips it and opens a download url. Event handlers share state through the page cache as JSON
 * strings: app id lists, accumulated node maps, one subtree per selected app, schema ids and
 * paths. Node ids encode their kind by suffix or prefix, and later steps parse them back, so every
 * method must build and read ids in the same format.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.CoderuleFile;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.DBVersion;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ControlSchemaServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.billtype.entity.BillTypeFile;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.FileUtils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 应用安装包制作：元数据树选择与打包导出
 */
public class BizAppDeployTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener, UploadListener {

    private static final Log logger = LogFactory.getLog(BizAppDeployTreePlugin.class);
    
    /** 树节点的source **/
    private static final String SOURCE_NAME = "name";
    
    /**
     * Key of a group entry's id in the list from AppPackageUtil.getFirNodes(). The same key holds
     * a node's own id in the node maps the tree controls return.
     */
    private static final String SOURCE_ID = "id";

    private static final String SOURCE_NUMBER = "number";

    /**
     * Values of the number field of AppPackageUtil.getFirNodes() entries. getLeftTreeNodes
     * compares each group's number against these to choose how that group's children are built. A
     * group whose number matches none of them gets no node.
     */
    private static final String APP_NUM = "appnum";

    /**
     * Group id prefix for pages. A full group id appends "#" and the app id, which is the same
     * format getRightNodesList builds from the literal "pagemeta#firmenu#".
     */
    private static final String PAGE_ID = "pagemeta#firmenu";

    private static final String PAGE_NUM = "pagenum";
    
    /**
     * Group id prefix for scripts, completed with "#<app id>" in the same way as the page group.
     */
    private static final String SCRIPT_ID = "scriptmeta#firmenu";

    private static final String SCRIPT_NUM = "scriptnum";

    private static final String BILLTYPE_NUM = "billtypenum";

    private static final String CODERULE_NUM = "coderulenum";

    private static final String CLOUD_NUM = "cloudnum";
    
    private static final String SCHEMA_NUM = "schemanum";
    
    /**
     * Group id prefix for the workbench group. getRightNodesList builds "workbench#firmenu#<app
     * id>" as the right-tree group id.
     */
    private static final String WORKBENCH_ID = "workbench#firmenu";
    
    private static final String WORKBENCH_NUM = "workbenchnum";
    
    /**
     * 树形控件。
     */
    private static final String TREEVIEW_AP = "treeviewap";

    /**
     * Right-hand tree that shows the chosen nodes. Its root has the same ROOTNODE id as the left
     * root.
     */
    private static final String TREEVIEW_SELECT = "treeviewselect";

    /**
     * 上传资源信息中的字段。
     */
    private static final String URL_NAME = "urlname";

    private static final String URL = "url";
    
    /**
     * 其他
     */
    private static final String NEXT_STEP = "nextstep";
    
    private static final String NEXT_SOURCE = "nextsource";
    
    private static final String NEXT_INFO = "nextinfo";

    private static final String BEFORE_STEP = "beforestep";
    
    private static final String BEFORE_SQL = "beforesql";

    private static final String BEFORE_SOURCE = "beforesource";

    /**
     * Custom show parameter that carries the launching app id. That app heads the left tree, and
     * its cloud, number and version name the outer package.
     */
    private static final String BIZAPPID = "bizappid";
    
    /**
     * 列表名称
     */
    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";
    
    private static final String BOS_DEVPORTAL_UNITRELFORM = "bos_devportal_unitrelform";

    /**
     * Key of the parent node id inside the node maps read from the trees and cached under
     * SELECTTREENODES.
     */
    private static final String PARENTID = "parentid";

    /**
     * Suffix of a second-level page node id, appended to a function packet id. chooseNode cuts it
     * off again to find the packet, for example "P7#secpage" gives packet P7.
     */
    private static final String SECPAGE = "#secpage";

    private static final String SECSCRIPT = "#secscript";

    /**
     * Suffix of a page leaf id. confirm takes the text between the first '#' and this suffix as
     * the form id.
     */
    private static final String PAGE = "_page";

    private static final String SCRIPT = "_script";

    /**
     * Folder under the package root that holds all app metadata. It also serves as the cut point
     * for the relative paths written to filelist.txt.
     */
    private static final String DATAMODEL = "datamodel";
    
    /**
     * Folder inside each app folder for pre-set data SQL. exportSource, exportCustomSchemaSql and
     * the pre-set upload export all write there.
     */
    private static final String PREINSDATA = "preinsdata";

    private static final String SUCCESS_MSG = "success";
    
    /**
     * JSON list of the app ids shown in the left tree. The upload dialogs only offer these apps,
     * and an app added through the app picker is appended here.
     */
    private static final String LEFTAPPIDS = "leftappids";
    
    /**
     * JSON of the left root as stored before any children were attached. closedCallBack starts
     * from it when it rebuilds the left tree, so the first app's nodes are not doubled.
     */
    private static final String LEFTROOT = "leftroot";

    private static final String PKVERSION = "pkversion";

    /**
     * Patch checkbox. It unlocks the version field, makes confirm validate that version, and
     * switches the descriptor from appInfo.xml to kdpkgs.xml.
     */
    private static final String PATCHCHECKED = "patchchecked";
    
    /**
     * Shared id of both tree roots. Every app node uses it as its parent id, and deleteNode keeps
     * it out of the ids it deletes.
     */
    private static final String ROOTNODE = "rootnode";
    
    private static final String BOS_DEVP_INDUSTRY = "bos_devp_industry";
    
    private static final String BIZAPP = "bizapp";

    private static final Charset UTF8 = StandardCharsets.UTF_8;
    
    /**
     * Separator between the serialized control-file JSON and the module id in the values that
     * getLeftTreeNodes collects for schemas.
     */
    private static final String MODELCONSTANT = "#module#";
    
    /**
     * Separator between the four parts of a schema leaf id: schema id, isv id, module id and file
     * JSON. confirm splits on it to read them back.
     */
    private static final String SCHEMASECCONSTANT = "#schemasec#";
    
    /**
     * Cached error details from the last left-tree build. confirm writes them to errorInfo.txt
     * inside the package and removes the key afterwards.
     */
    private static final String DETAILERRORINFO = "detailerrorinfo";
    
    /**
     * JSON list of app ids to export, in package order. getRightNodesList, deleteNode, the upload
     * callback and the install-order dialog all rewrite it, and confirm reads it.
     */
    private static final String SELECTAPPIDS = "selectappids";
    
    /**
     * JSON list of every app added through the app picker, headed by the launching app. The left
     * tree is rebuilt from this list.
     */
    private static final String APPIDSVALUE = "appidsvalue";
    
    private static final String SQLENTRYENTITY = "sqlentryentity";
    
    private static final String UPLOADSOURCE = "uploadsource";
    
    private static final String TABPANEL = "tabpanel";
    
    /**
     * JSON list of every node map ever moved to the right tree. getRightNodesList merges new
     * checks into it, and deleteNode removes entries from it.
     */
    private static final String SELECTTREENODES = "selecttreenodes";
    
    /**
     * Prefix of a per-app key: SCHEMAARRAY followed by the app id holds that app's selected
     * control schema ids as a JSON array.
     */
    private static final String SCHEMAARRAY = "schemaarray";
    
    private static final String RESOURCE = "resource";
    
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";

    /**
     * Root folder of the running export. It is cached because zipDMFile reads it from the page
     * cache rather than from a parameter.
     */
    private static final String ZIP_PATH = "zippath";

    /**
     * Current app folder during confirm. exportSource and exportCustomSchemaSql read it from the
     * page cache to know where to write.
     */
    private static final String SELECT_APP_PATH = "selectapppath";
    
    /**
     * Base of all working folders. confirm nests each export as <base>/<cloud>-<app>-dm/<sha256 of
     * trace id>, so requests with different trace ids use different folders.
     */
    private static final String LOCALPATH = System.getProperty("java.io.tmpdir") + File.separator + "KINGDEEDOWNLOAD";
    
    /**
     * Both trees report node clicks to this plugin. The button keys here are the ones click
     * switches on, so a new button needs an entry in both places; the two toolbars are routed to
     * itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        TreeView tree = getView().getControl(TREEVIEW_AP);
        tree.addTreeNodeClickListener(this);
        TreeView selectTree = getView().getControl(TREEVIEW_SELECT);
        selectTree.addTreeNodeClickListener(this);
        addClickListeners(new String[] {"btn_addnode", "btn_delnode", NEXT_STEP, NEXT_SOURCE, NEXT_INFO,
                BEFORE_STEP, BEFORE_SQL, BEFORE_SOURCE, "metaconfirm", "attachmentconfirm",
                "sourceconfirm", "infoconfirm", "addappmeta", "appseqbutton"});
        addItemClickListeners(new String[] {"sqltoolbarap", "sourcetoolbarap"});
    }
    
    /**
     * Seeds LEFTAPPIDS with the launching app and caches the empty left root before children are
     * added. That order leaves the cached root without children, which closedCallBack relies on
     * when it rebuilds. The method then fills the left tree, adds an empty right root, and sets
     * default package name and version values.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String bizAppId = (String) getView().getFormShowParameter().getCustomParam(BIZAPPID);
        List<String> leftAppIds = new ArrayList<String>();
        leftAppIds.add(bizAppId);
        getPageCache().put(LEFTAPPIDS, SerializationUtils.toJsonString(leftAppIds));

        TreeNode leftRoot = renderNewTreeRoot("left");
        getPageCache().put(LEFTROOT, SerializationUtils.toJsonString(leftRoot));
        List<String> appIds = new ArrayList<String>();
        appIds.add(bizAppId);
        List<TreeNode> nodeList = getLeftTreeNodes(appIds);
        TreeView leftTree = getView().getControl(TREEVIEW_AP);
        leftRoot.addChildren(nodeList);
        leftTree.addNode(leftRoot);

        TreeNode rightRoot = renderNewTreeRoot("right");
        TreeView rightTree = getView().getControl(TREEVIEW_SELECT);
        rightTree.addNode(rightRoot);
        
        getModel().setValue("packagename", ResManager.loadKDString("金蝶云苍穹(二开)", "AppPackageUtil_8", BOS_DEVPORTAL_PLUGIN));
        // The default version is only a starting value. propertyChanged controls whether it can be
        // edited, and confirm checks its format only for patch packages.
        String productVersion = AppPackageUtil.getDevPorductVersion();
        getModel().setValue(PKVERSION, productVersion);
    }
    
    /**
     * Only the patch checkbox is handled. Its value decides whether the version field can be
     * edited, which matches confirm reading that version only for patch packages.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (PATCHCHECKED.equals(propertyName)) {
            boolean patchFlag = (boolean) getModel().getValue(PATCHCHECKED);
            if (patchFlag) {
                this.getView().setEnable(Boolean.TRUE, PKVERSION);
            } else {
                this.getView().setEnable(Boolean.FALSE, PKVERSION);
            }
        }
    }
    
    /**
     * Both roots share the id ROOTNODE and an empty parent id, and only the text differs. A type
     * other than "left" or "right" gives an empty text.
     */
    private TreeNode renderNewTreeRoot(String type) {

        String name = ResManager.loadKDString("应用元数据", "BizAppDeployTreePlugin_5", BOS_DEVPORTAL_PLUGIN);
        String text = "";
        if ("left".equals(type)) {
            text = name;
        } else if ("right".equals(type)) {
            text = ResManager.loadKDString("已选", "BizAppDeployTreePlugin_6", BOS_DEVPORTAL_PLUGIN) + name;
        }
        TreeNode root = new TreeNode("", ROOTNODE, text);
        root.setIsOpened(true);
        return root;
    }
    
    /**
     * Builds one app node per id, each with a first-level group for every getFirNodes entry that
     * has content; group ids read "<group id>#<app id>". Failed lookups for bill types, code rules
     * and control schemas do not abort the build. They are gathered into one popup shown at the
     * end and a detail log cached under DETAILERRORINFO.
     */
    private List<TreeNode> getLeftTreeNodes(List<String> appIds) {

        List<TreeNode> treeNodeList = new ArrayList<>(appIds.size());
        StringBuilder detailErrorMsg = new StringBuilder();
        StringBuilder detailErrorLogInfo = new StringBuilder();
        for (String bizAppId : appIds) {
            AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            String appType = appMeta.getDevType();
            String masterAppId = appMeta.getMasterId();
            String industryName = "";
            // When the app has an industry, its name is added in brackets to the node texts. The
            // first, narrow load only checks that the record exists before the full load reads the
            // localized name.
            if (StringUtils.isNotBlank(appMeta.getIndustryId())) {
                long bizappIndustryId = appMeta.getIndustryId();
                DynamicObject industryObject = BusinessDataServiceHelper.loadSingleFromCache(bizappIndustryId, BOS_DEVP_INDUSTRY, "name");
                if (StringUtils.isNotBlank(industryObject)) {
                    industryName = BusinessDataServiceHelper.loadSingleFromCache(bizappIndustryId, BOS_DEVP_INDUSTRY).getLocaleString("name").getLocaleValue();
                }
            }
            String inheritPath = appMeta.getInheritPath();
            // The group list is read once per app. Each group passes through every if block below,
            // and only the block whose number matches builds anything.
            JSONArray firNodesArr = AppPackageUtil.getFirNodes();
            String firNodeText = "【" + appMeta.getName().getLocaleValue() + "】" + ResManager.loadKDString("元数据", "BizAppDeployTreePlugin_7", BOS_DEVPORTAL_PLUGIN);
            if (StringUtils.isNotBlank(industryName)) {
                firNodeText = "【" + appMeta.getName().getLocaleValue() + "（" + industryName + "）】" + ResManager.loadKDString("元数据", "BizAppDeployTreePlugin_7", BOS_DEVPORTAL_PLUGIN);
            }
            TreeNode appNode = new TreeNode(ROOTNODE, bizAppId, firNodeText);
            treeNodeList.add(appNode);
            for (Object firNodeObj : firNodesArr) {
                JSONObject firNode = (JSONObject) firNodeObj;
                String firNodeName = firNode.getString(SOURCE_NAME);
                // Example: group id "pagemeta#firmenu" for app "A1" becomes "pagemeta#firmenu#A1".
                // getRightNodesList later splits such ids on '#' and takes part 2, here "A1", as
                // the app id.
                String firNodeId = firNode.getString(SOURCE_ID) + "#" + bizAppId;
                String firNumber = firNode.getString(SOURCE_NUMBER);

                // The cloud group appears only for the app that is the base app of its cloud, and
                // only while that base app record exists. Its leaf id "<cloud id>#cld" tells
                // confirm to export the cloud metadata.
                if (CLOUD_NUM.equals(firNumber)) {
                    String bizCloudId = appMeta.getBizCloudID();

                    DynamicObject cloudObject = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId,
                            BOS_DEVPORTAL_BIZCLOUD, "baseapp,name");
                    String cloudBaseAppId = cloudObject.getString("baseapp_id");
                    
                    QFilter qFilter = new QFilter("id", "=", cloudBaseAppId);
                    QFilter[] filters = {qFilter};
                    boolean cloudBaseAppExist = QueryServiceHelper.exists(BOS_DEVPORTAL_BIZAPP, filters);
                    if (cloudBaseAppExist && bizAppId.equals(cloudBaseAppId)) {
                        String cloudName = cloudObject.getLocaleString("name").getLocaleValue();
                        TreeNode cloudFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                        appNode.addChild(cloudFirMenu);
                        String cloudNodeId = bizCloudId + "#cld";
                        TreeNode cloudSecMenu = new TreeNode(firNodeId, cloudNodeId, cloudName);
                        cloudFirMenu.addChild(cloudSecMenu);
                    }
                }

                // Every app gets the app-info group with a single leaf "<app id>#app". Checking
                // that leaf makes confirm export the app's own metadata.
                if (APP_NUM.equals(firNumber)) {
                    String appName = appMeta.getName().getLocaleValue();
                    TreeNode appFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                    appNode.addChild(appFirMenu);
                    String bizAppNodeId = bizAppId + "#app";
                    String appNodeText = appName;
                    if (StringUtils.isNotBlank(industryName)) {
                        appNodeText = appName + "（" + industryName + "）";
                    }
                    TreeNode appSecMenu = new TreeNode(firNodeId, bizAppNodeId, appNodeText);
                    appFirMenu.addChild(appSecMenu);
                }

                if (BILLTYPE_NUM.equals(firNumber)) {
                    // Bill types are queried for the id list that DevportalUtil.getAllAppIds
                    // builds from the inherit path and the app id. Each leaf id is "<bill type
                    // id>#bt".
                    List<String> appIdList = DevportalUtil.getAllAppIds(inheritPath, bizAppId);
                    List<Map<String, Object>> billTypeList = Collections.emptyList();
                    try {
                        billTypeList = BillTypeServiceHelper.getBillTypesByAppId(appIdList);
                    } catch (Exception exception) {
                        // The first message has no leading separator, and later ones start with
                        // '；', so the popup reads as one joined list.
                        if (StringUtils.isNotBlank(detailErrorMsg)) {
                            detailErrorMsg.append(ResManager.loadKDString("；单据类型获取失败，失败原因：获取单据类型接口【BillTypeServiceHelper.getBillTypesByAppId】出错", "BizAppDeployTreePlugin_8", BOS_DEVPORTAL_PLUGIN));
                            detailErrorMsg.append(System.lineSeparator());
                        } else {
                            detailErrorMsg.append(ResManager.loadKDString("单据类型获取失败，失败原因：获取单据类型接口【BillTypeServiceHelper.getBillTypesByAppId】出错", "BizAppDeployTreePlugin_9", BOS_DEVPORTAL_PLUGIN));
                        }
                        String exceptionMsg = ResManager.loadKDString("单据类型获取失败，失败原因：获取单据类型接口【BillTypeServiceHelper.getBillTypesByAppId】出错，错误详情：", "BizAppDeployTreePlugin_10", BOS_DEVPORTAL_PLUGIN) + exception.getMessage();
                        detailErrorLogInfo.append(exceptionMsg);
                        detailErrorLogInfo.append(System.lineSeparator());
                        logger.error("BillTypeServiceHelper.getBillTypesByAppId出错，错误原因：" + exception.getMessage());
                    }
                    // An empty or failed lookup leaves the whole group out rather than showing an
                    // empty group.
                    if (billTypeList != null && billTypeList.size() > 0) {
                        TreeNode billFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                        appNode.addChild(billFirMenu);
                        for (Map<String, Object> billType : billTypeList) {
                            String billTypeNodeId = billType.get("id") + "#bt";
                            String billTypeNodeText = billType.get("name").toString();
                            TreeNode billSecMenu = new TreeNode(firNodeId, billTypeNodeId, billTypeNodeText);
                            billFirMenu.addChild(billSecMenu);
                        }
                    }
                }

                if (CODERULE_NUM.equals(firNumber)) {
                    // Code rules use the same id list as bill types. Each leaf id is "<code rule
                    // id>#cr", which confirm cuts at "#cr" to get the rule id.
                    List<String> appIdList = DevportalUtil.getAllAppIds(inheritPath, bizAppId);
                    List<CodeRuleInfo> codeRules = Collections.emptyList();
                    try {
                        codeRules = CodeRuleServiceHelper.getAllCodeRuleByAppId(appIdList);
                    } catch (Exception exception) {
                        if (StringUtils.isNotBlank(detailErrorMsg)) {
                            detailErrorMsg.append(ResManager.loadKDString("；编码规则获取失败，失败原因：获取编码规则信息接口【CodeRuleServiceHelper.getAllCodeRuleByAppId】出错", "BizAppDeployTreePlugin_11", BOS_DEVPORTAL_PLUGIN));
                            detailErrorMsg.append(System.lineSeparator());
                        } else {
                            detailErrorMsg.append(ResManager.loadKDString("编码规则获取失败，失败原因：获取编码规则信息接口【CodeRuleServiceHelper.getAllCodeRuleByAppId】出错", "BizAppDeployTreePlugin_12", BOS_DEVPORTAL_PLUGIN));
                        }
                        detailErrorLogInfo.append(ResManager.loadKDString("编码规则获取失败，失败原因：获取编码规则信息接口【CodeRuleServiceHelper.getAllCodeRuleByAppId】出错，错误详情：", "BizAppDeployTreePlugin_13", BOS_DEVPORTAL_PLUGIN));
                        detailErrorLogInfo.append(exception.getMessage());
                        detailErrorLogInfo.append(System.lineSeparator());
                        logger.error("CodeRuleServiceHelper.getAllCodeRuleByAppId出错，错误原因：" + exception.getMessage());
                    }
                    if (codeRules != null && codeRules.size() > 0) {
                        TreeNode codeFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                        appNode.addChild(codeFirMenu);
                        for (CodeRuleInfo codeRule : codeRules) {
                            String codeRuleNodeId = codeRule.getId() + "#cr";
                            TreeNode codesecMenu = new TreeNode(firNodeId, codeRuleNodeId, codeRule.getName());
                            codeFirMenu.addChild(codesecMenu);
                        }
                    }
                }

                if (PAGE_NUM.equals(firNumber)) {
                    // Pages come from the unit-form relation rows of the app; each row links a
                    // form to a function unit. The group is skipped when the app has no such rows.
                    QFilter appFilter = new QFilter(BIZAPP, "=", bizAppId);
                    QFilter[] pageFilters = {appFilter};
                    boolean pageExist = QueryServiceHelper.exists(BOS_DEVPORTAL_UNITRELFORM, pageFilters);
                    if (!pageExist) {
                        continue;
                    } else {
                        TreeNode pageFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                        appNode.addChild(pageFirMenu);
                        
                        List<String> formIds = new ArrayList<>();
                        List<String> formAndUnitIds = new ArrayList<>();
                        // Each relation becomes a "<form id>≌<unit id>" pair, so a form related to
                        // two units yields two pairs and later two page leaves.
                        Map<Object, DynamicObject> unitRelForms = BusinessDataServiceHelper.loadFromCache(BOS_DEVPORTAL_UNITRELFORM,
                            "bizunit,form", pageFilters);
                        unitRelForms.forEach((unitRelKey, unitRelForm) -> {
                            String formId = unitRelForm.getString("form");
                            String bizUnitId = unitRelForm.getString("bizunit");
                            formIds.add(formId);
                            String formAndUnitID = formId + "≌" + bizUnitId;
                            formAndUnitIds.add(formAndUnitID);
                        });
                        // All form metadata rows are loaded in one query. The nested loop then
                        // joins them back to each pair by form id, producing
                        // "<unit>≌<form>≌<name>≌<number>" strings. A form without a metadata row
                        // produces no entry.
                        QFilter[] metaFilters = {new QFilter(SOURCE_ID, "in", formIds)};
                        Map<Object, DynamicObject> formMetaResult = BusinessDataServiceHelper.loadFromCache("bos_formmeta",
                            "id,name,number", metaFilters);
                        List<String> formInfos = new ArrayList<>();
                        formMetaResult.forEach((metaKey, metaValue) -> {
                            formAndUnitIds.forEach((form) -> {
                                String[] formAndUnitInfo = form.split("≌");
                                if (formAndUnitInfo.length == 2) {
                                    String formId = formAndUnitInfo[0];
                                    if (formId.equals(metaKey)) {
                                        String unitId = formAndUnitInfo[1];
                                        String formName = metaValue.getLocaleString(SOURCE_NAME).getLocaleValue();
                                        String formNum = metaValue.getString("number");
                                        String formInfo = unitId + "≌" + formId + "≌" + formName + "≌" + formNum;
                                        formInfos.add(formInfo);
                                    }
                                }
                            });
                        });
                        
                        // Second-level nodes follow the order of the app's function packets. A
                        // packet gets the node "<packet id>#secpage" only if at least one form
                        // belongs to it, and the flag creates that node once, just before its
                        // first page leaf.
                        List<AppFunctionPacketElement> functionElements = appMeta.getAppFunctionPackets();
                        for (AppFunctionPacketElement functionElement : functionElements) {
                            String nodeId = functionElement.getId();
                            String text = (String) functionElement.getName().getDefaultItem();
                            boolean unitFlag = true;
                            TreeNode pageSecMenu = new TreeNode();
                            for (String formInfo : formInfos) {
                                String bizUnitId = formInfo.split("≌")[0];
                                String bizFormId = formInfo.split("≌")[1];
                                String bizFormName = formInfo.split("≌")[2];
                                String bizFormNum = formInfo.split("≌")[3];
                                // A missing name arrives as the text "null", because string
                                // concatenation turns a null name into that text. In that case the
                                // name is read from the form metadata.
                                if (bizFormName == null || "null".equals(bizFormName)) {
                                    AbstractMetadata abstractMetadata = MetadataDao.readMeta(bizFormId, MetaCategory.Form);
                                    if (abstractMetadata instanceof FormMetadata) {
                                        FormMetadata metadata = (FormMetadata) abstractMetadata;
                                        bizFormName = metadata.getName().getLocaleValue();
                                    }
                                }
                                if (bizUnitId.equals(nodeId)) {
                                    if (unitFlag) {
                                        pageSecMenu = new TreeNode(firNodeId, nodeId + SECPAGE, text);
                                        pageFirMenu.addChild(pageSecMenu);
                                        unitFlag = false;
                                    }
                                    String pageNodeParentId = nodeId + SECPAGE;
                                    String pageNodeId = bizFormId + PAGE;
                                    // The page leaf id is "<app id>#<form id>_page". For example,
                                    // "A1#F9_page" is split on '#' and cut at "_page" by confirm,
                                    // giving F9.
                                    TreeNode pageThiMenu = new TreeNode(pageNodeParentId, bizAppId + "#" + pageNodeId,
                                        bizFormName + "-" + bizFormNum);
                                    pageSecMenu.addChild(pageThiMenu);
                                }
                            }
                        }
                    }
                }

                if (SCRIPT_NUM.equals(firNumber)) {
                    // Scripts are loaded ordered by script number and grouped under function
                    // packets in the same way as pages. The second-level id is "<packet
                    // id>#secscript" and the leaf id is "<app id>#<script id>_script".
                    QFilter appFilter = new QFilter("bizappid", "=", bizAppId);
                    QFilter[] scriptFiltersExist = {appFilter};
                    boolean scriptExist = QueryServiceHelper.exists("ide_pluginscript", scriptFiltersExist);
                    if (!scriptExist) {
                        continue;
                    } else {
                        String scriptFields = "id, txt_scriptnumber, txt_scriptname,bizunitid";
                        String scriptOrderBy = "txt_scriptnumber";
                        Map<Object, DynamicObject> scriptInfos = BusinessDataServiceHelper.loadFromCache("ide_pluginscript",
                            scriptFields, scriptFiltersExist, scriptOrderBy);

                        TreeNode scriptFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                        appNode.addChild(scriptFirMenu);
                        List<AppFunctionPacketElement> functionElements = appMeta.getAppFunctionPackets();
                        for (AppFunctionPacketElement functionElement : functionElements) {
                            String nodeID = functionElement.getId();
                            String text = (String) functionElement.getName().getDefaultItem();
                            if (!scriptInfos.isEmpty()) {
                                boolean scriptFlag = true;
                                TreeNode scriptSecMenu = new TreeNode();
                                for (Map.Entry<Object, DynamicObject> entry : scriptInfos.entrySet()) {
                                    DynamicObject scriptInfo = entry.getValue();
                                    String bizScriptUnitId = scriptInfo.getString("bizunitid");
                                    String bizScriptId = scriptInfo.getString(SOURCE_ID);
                                    String bizScriptName = scriptInfo.getString("txt_scriptname");
                                    String bizScriptNum = scriptInfo.getString("txt_scriptnumber");
                                    if (bizScriptUnitId.equals(nodeID)) {
                                        if (scriptFlag) {
                                            scriptSecMenu = new TreeNode(firNodeId, nodeID + SECSCRIPT, text);
                                            scriptFirMenu.addChild(scriptSecMenu);
                                            scriptFlag = false;
                                        }
                                        String scriptNodeParentId = nodeID + SECSCRIPT;
                                        String scriptNodeId = bizScriptId + SCRIPT;
                                        TreeNode scriptThiMenu = new TreeNode(scriptNodeParentId, bizAppId + "#" + scriptNodeId,
                                            bizScriptName + "-" + bizScriptNum);
                                        scriptSecMenu.addChild(scriptThiMenu);
                                    }
                                }
                            }
                        }
                    }
                }

                if (SCHEMA_NUM.equals(firNumber)) {
                    // Control schemas are listed only when they have files on the file server and
                    // their isv id equals the current developer's id and is not the excluded
                    // literal.
                    List<Map<String, Object>> customSource = Collections.emptyList();
                    try {
                        customSource = BizAppServiceHelp.getCustomerCtlResourcesByAppId(bizAppId);
                    } catch (Exception exception) {
                        if (StringUtils.isNotBlank(detailErrorMsg)) {
                            detailErrorMsg.append(ResManager.loadKDString("；自定义控件方案获取失败，失败原因：获取自定义控件方案信息接口【BizAppServiceHelp.getCustomerCtlResourcesByAppId】出错", "BizAppDeployTreePlugin_14", BOS_DEVPORTAL_PLUGIN));
                        } else {
                            detailErrorMsg.append(ResManager.loadKDString("自定义控件方案获取失败，失败原因：应用自定义控件方案信息接口【BizAppServiceHelp.getCustomerCtlResourcesByAppId】出错", "BizAppDeployTreePlugin_15", BOS_DEVPORTAL_PLUGIN));
                        }
                        detailErrorLogInfo.append(ResManager.loadKDString("自定义控件方案获取失败，失败原因：获取自定义控件方案信息接口【BizAppServiceHelp.getCustomerCtlResourcesByAppId】出错，错误详情：", "BizAppDeployTreePlugin_16", BOS_DEVPORTAL_PLUGIN));
                        detailErrorLogInfo.append(exception.getMessage());
                        detailErrorLogInfo.append(System.lineSeparator());
                        logger.error("BizAppServiceHelp.getCustomerCtlResourcesByAppId出错，错误原因：" + exception.getMessage());
                    }
                    if (null != customSource && customSource.size() > 0) {
                        boolean flag = true;
                        String countISV = ISVService.getISVInfo().getId();
                        TreeNode customSourceFirMenu = new TreeNode();
                        Map<String,String> customInfoMap = new HashMap<String, String>();
                        for (Map<String, Object> customMap : customSource) {
                            List<Map<String, Object>> attInfoFromFileServer = (List<Map<String, Object>>) customMap.get("fileInfo");
                            if (attInfoFromFileServer != null && attInfoFromFileServer.size() > 0) {
                                String isvId = (String) customMap.get("isvId");
                                if ("kingdee".equals(isvId) || (!countISV.equals(isvId))) {
                                    continue;
                                }
                                if (flag) {
                                    // The group node is created on the first schema that
                                    // qualifies, so no empty group appears when none qualify.
                                    customSourceFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);                                    
                                    appNode.addChild(customSourceFirMenu);
                                    flag = false;
                                }

                                String schemaName = (String) customMap.get("schemaName");
                                String schemaId = (String) customMap.get("schemaId");
                                String moduleId = (String) customMap.get("moduleId");
                                // Each qualifying schema stores its files as pretty JSON followed
                                // by MODELCONSTANT and the module id, keyed by "<name>#<id>". In
                                // this HashMap the same key keeps only its last value, and the
                                // leaf order is not fixed.
                                if (!StringUtils.isEmpty(moduleId)) {
                                    String custom = JSON.toJSONString(attInfoFromFileServer, true);
                                    String schemaValue = custom + MODELCONSTANT + moduleId;
                                    String schemaKey= schemaName + "#" + schemaId;
                                    customInfoMap.put(schemaKey, schemaValue);
                                }else {
                                    String customMsg = ResManager.loadKDString("自定义控件【", "BizAppDeployTreePlugin_17", BOS_DEVPORTAL_PLUGIN) + schemaName + ResManager.loadKDString("】的领域标识不存在，请确认是否需要升级自定义控件。", "BizAppDeployTreePlugin_18", BOS_DEVPORTAL_PLUGIN);
                                    if (StringUtils.isNotBlank(detailErrorMsg)) {
                                        detailErrorMsg.append('；');
                                        detailErrorMsg.append(customMsg);
                                    } else {
                                        detailErrorMsg.append(customMsg);
                                    }
                                    detailErrorLogInfo.append(customMsg);
                                    detailErrorLogInfo.append(System.lineSeparator());
                                    
                                    // A schema with no module id is reported and left out; the
                                    // scan goes on with the schemas after it.
                                    continue;
                                }
                            }
                        }
                        for (Map.Entry<String, String> entry : customInfoMap.entrySet()) {
                            String schemaInfo = entry.getKey();
                            String schemaName = schemaInfo.split("#")[0];
                            String schemaId = schemaInfo.split("#")[1];
                            String entryValue = entry.getValue();
                            String custom = entryValue.split(MODELCONSTANT)[0];
                            String moduleId = entryValue.split(MODELCONSTANT)[1];
                            String schemaNodeId = schemaId + "#schemasec#" + countISV + SCHEMASECCONSTANT + moduleId + SCHEMASECCONSTANT + custom;
                            String schemaNodeText = schemaName + "-" + schemaId;
                            TreeNode secMenu = new TreeNode(firNodeId, schemaNodeId, schemaNodeText);
                            customSourceFirMenu.addChild(secMenu);
                        }
                    }
                }

                // Portal schemes are looked up under the master app id when the dev type is "2",
                // and under the app itself otherwise. They are loaded ordered by schemetype.
                if (WORKBENCH_NUM.equals(firNumber)) {
                    QFilter qApp = null;
                    if ("2".equals(appType)) {
                        qApp = new QFilter(BIZAPP, "=", masterAppId);
                    } else {
                        qApp = new QFilter(BIZAPP, "=", bizAppId);
                    }
                    QFilter[] filters = {qApp};
                    String selectFields = "id,number,name,schemetype";
                    DynamicObject[] portalSchemaObjects = BusinessDataServiceHelper.load("portal_scheme", selectFields,
                            filters, "schemetype");
                    if (null != portalSchemaObjects && portalSchemaObjects.length > 0) {
                        TreeNode workBenchFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                        appNode.addChild(workBenchFirMenu);

                        boolean sysWorkBench = true;
                        boolean personalWorkBench = true;
                        TreeNode workBenchSecMenu = new TreeNode();
                        for (DynamicObject portalSchemaObject : portalSchemaObjects) {
                            String pageSchemeKey = portalSchemaObject.getString(SOURCE_ID);
                            String pageSchemeName = portalSchemaObject.getLocaleString(SOURCE_NAME).getLocaleValue();
                            String pageSchemeType = portalSchemaObject.getString("schemetype");
                            // Type "1" schemes go under "workbench#sysmenu#<app>" and type "3"
                            // schemes under "workbench#permenu#<app>"; other types are not listed.
                            // Because of the ordering, schemes of one type arrive together, so one
                            // variable can hold the current second-level node.
                            if ("1".equals(pageSchemeType)) {
                                if (sysWorkBench) {
                                    workBenchSecMenu = new TreeNode(firNodeId, "workbench#sysmenu#" + bizAppId, ResManager.loadKDString("默认方案", "BizAppDeployTreePlugin_19", BOS_DEVPORTAL_PLUGIN));
                                    workBenchFirMenu.addChild(workBenchSecMenu);
                                    sysWorkBench = false;
                                }
                                TreeNode workBenchThirMenu = new TreeNode("workbench#sysmenu#" + bizAppId,
                                        pageSchemeKey + "#bench", pageSchemeName);
                                workBenchSecMenu.addChild(workBenchThirMenu);
                            } else if ("3".equals(pageSchemeType)) {
                                if (personalWorkBench) {
                                    workBenchSecMenu = new TreeNode(firNodeId, "workbench#permenu#" + bizAppId, ResManager.loadKDString("个性方案", "BizAppDeployTreePlugin_20", BOS_DEVPORTAL_PLUGIN));
                                    workBenchFirMenu.addChild(workBenchSecMenu);
                                    personalWorkBench = false;
                                }
                                TreeNode workBenchThirMenu = new TreeNode("workbench#permenu#" + bizAppId,
                                        pageSchemeKey + "#bench", pageSchemeName);
                                workBenchSecMenu.addChild(workBenchThirMenu);
                            }
                        }
                    }
                }
            }
        }

        // 缓存详细错误日志信息
        if (StringUtils.isNotBlank(detailErrorLogInfo)) {
            // The key is written only when something failed, so an earlier error text stays cached
            // after a later rebuild that had no errors.
            getPageCache().put(DETAILERRORINFO, detailErrorLogInfo.toString());
        }
        
        // 弹窗详细信息列表
        if (StringUtils.isNotBlank(detailErrorMsg)) {
            getView().showMessage(ResManager.loadKDString("应用元数据不完整。", "BizAppDeployTreePlugin_21", BOS_DEVPORTAL_PLUGIN), detailErrorMsg.toString(), MessageTypes.Default);
        }

        return treeNodeList;
    }

    /**
     * The key is lowercased before the switch, so the cases must be lower case. The launching app
     * id is read from the show parameter again on every click.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey().toLowerCase();
        String bizAppId = (String) getView().getFormShowParameter().getCustomParam(BIZAPPID);
        switch (key) {
        case "btn_addnode":
            addNode(bizAppId);
            break;
        case "btn_delnode":
            deleteNode(bizAppId);
            break;
        case NEXT_STEP:
        case NEXT_SOURCE:
        case NEXT_INFO:
            nextstep(key);
            break;
        case BEFORE_STEP:
        case BEFORE_SQL:
        case BEFORE_SOURCE:
            beforestep(key);
            break;
        case "metaconfirm":
        case "attachmentconfirm":
        case "sourceconfirm":
            changeToConfirm();
            break;
        case "infoconfirm":
            confirm(bizAppId);
            break; 
        case "addappmeta" :
            addAppMeta();
            break;
        case "appseqbutton" :
            appSequenceConfirm();
            break;
        default:
            break;
        }

    }

    /**
     * Opens the install-order dialog for the selected apps. Its reply, under
     * "appsequencecallback", replaces SELECTAPPIDS with the chosen order and caches the app
     * numbers for appInfo.xml.
     */
    private void appSequenceConfirm() {
        String selectAppIds = getPageCache().get("selectappids");
        if (StringUtils.isBlank(selectAppIds)) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要导出的元数据。", "BizAppDeployTreePlugin_36", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_installseq");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置自定义参数
        parameter.setCustomParam("selectappids", selectAppIds);
        CloseCallBack callBack = new CloseCallBack(this, "appsequencecallback");
        parameter.setCloseCallBack(callBack);
        getView().showForm(parameter);
    }
    
    /**
     * Three dialogs report back here, told apart by action id. Each branch runs only when return
     * data is present, so closing a dialog without a result changes nothing.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void closedCallBack(ClosedCallBackEvent evt) {
        if ("addappcallback".equals(evt.getActionId()) && evt.getReturnData() != null) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) evt.getReturnData();
            if (StringUtils.isNotBlank(selectedRows)) {
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                // The cached list is headed by the launching app. On first use it is empty, so
                // that app is inserted before the first picked id is checked against it.
                String appIdsValue = getPageCache().get(APPIDSVALUE);
                List<String> appIdsList = new ArrayList<String>();
                if (StringUtils.isNotBlank(appIdsValue)) {
                    appIdsList = SerializationUtils.fromJsonString(appIdsValue, List.class);
                }
                String sourceISV = ISVService.getISVInfo().getId();
                StringBuilder appNames = new StringBuilder();
                for (Object primaryKeyValue : primaryKeyValues) {
                    String addAppId = (String) primaryKeyValue;
                    AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(addAppId);
                    String appName = appMetadata.getAppElement().getName().getLocaleValue();
                    String appISV = appMetadata.getIsv();
                    if (appIdsList.isEmpty()) {
                        String bizAppId = (String) getView().getFormShowParameter().getCustomParam(BIZAPPID);
                        appIdsList.add(bizAppId);
                    }
                    if (!appIdsList.contains(addAppId)) {
                        // Only apps of the current developer, and not of the excluded isv, are
                        // added. The others are gathered by name for a tip, while apps already in
                        // the list are ignored without a message.
                        if (sourceISV.equals(appISV) && !"kingdee".equalsIgnoreCase(appISV)) {
                            appIdsList.add(addAppId);
                            // LEFTAPPIDS is extended too, because the upload dialogs offer only
                            // the apps listed there.
                            String leftAppIds = getPageCache().get(LEFTAPPIDS);
                            List<String> leftAppList = SerializationUtils.fromJsonString(leftAppIds, List.class);
                            if (!leftAppList.contains(addAppId)) {
                                leftAppList.add(addAppId);
                                getPageCache().put(LEFTAPPIDS, SerializationUtils.toJsonString(leftAppList));
                            }
                        }else{
                            if (StringUtils.isBlank(appNames)) {
                                appNames.append('【');
                                appNames.append(appName);
                                appNames.append('】');
                            }else {
                                appNames.append(" , ");
                                appNames.append('【');
                                appNames.append(appName);
                                appNames.append('】');
                            }
                        }
                    }
                }
                appIdsValue = SerializationUtils.toJsonString(appIdsList);
                getPageCache().put(APPIDSVALUE, appIdsValue);
                // The left tree is rebuilt for all listed apps, the launching app included,
                // starting from the cached childless root. This also repeats the lookup error
                // popup for every app in the list.
                List<TreeNode> nodeList = getLeftTreeNodes(appIdsList);

                TreeNode leftRoot = SerializationUtils.fromJsonString(getPageCache().get(LEFTROOT), TreeNode.class);
                leftRoot.addChildren(nodeList);
                TreeView leftTree = getView().getControl(TREEVIEW_AP);
                leftTree.addNode(leftRoot);
                leftTree.updateNode(leftRoot);

                if (StringUtils.isNotBlank(appNames)) {
                    StringBuilder notificationBuilder = new StringBuilder();
                    notificationBuilder.append(ResManager.loadKDString("不允许导出非本开发商下的应用：", "BizAppDeployTreePlugin_22", BOS_DEVPORTAL_PLUGIN));
                    notificationBuilder.append(appNames);
                    getView().showTipNotification(notificationBuilder.toString());
                }
            }
        } 
        else if ("uploadcallback".equals(evt.getActionId()) && evt.getReturnData() != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> returnInfo = (Map<String, Object>) evt.getReturnData();
            // The app that owns the upload joins SELECTAPPIDS even when none of its nodes were
            // moved, so confirm still packs its files. deleteNode leaves such apps alone because
            // they have no cached subtree.
            JSONArray urlArr = (JSONArray) returnInfo.get("urlinfo");
            String belongAppId = (String) returnInfo.get("belongappid");
            String selectAppIds = getPageCache().get("selectappids");
            if (StringUtils.isBlank(selectAppIds)) {
                List<String> selectAppList = new ArrayList<String>();
                selectAppList.add(belongAppId);
                getPageCache().put(SELECTAPPIDS, SerializationUtils.toJsonString(selectAppList));
            }else {
                List<String> selectAppList = SerializationUtils.fromJsonString(selectAppIds, List.class);
                if (!selectAppList.contains(belongAppId)) {
                    selectAppList.add(belongAppId);
                }
                getPageCache().put(SELECTAPPIDS, SerializationUtils.toJsonString(selectAppList));
            }
            String sourceType = (String) returnInfo.get("sourcetype");
            String dataBase = (String) returnInfo.get("database");
            String belongAppName = AppMetaServiceHelper.loadAppMetadataFromCacheById(belongAppId, false).getName().getLocaleValue();
            // The type sent back is compared with localized labels, so the dialog must return the
            // same localized text. SQL types fill the SQL entry, while static files and jars fill
            // the source entry.
            if (ResManager.loadKDString("建表SQL", "BizAppDeployTreePlugin_23", BOS_DEVPORTAL_PLUGIN).equals(sourceType) || ResManager.loadKDString("预置SQL", "BizAppDeployTreePlugin_24", BOS_DEVPORTAL_PLUGIN).equals(sourceType)) 
            {
                // New rows are appended after the existing ones: with 3 rows present and 2 urls,
                // rows 3 and 4 are created and filled. If a url object holds several pairs, each
                // writes the same row and the last one wins.
                int sqlRowCount = getModel().getEntryRowCount(SQLENTRYENTITY);
                getModel().batchCreateNewEntryRow(SQLENTRYENTITY, urlArr.size());
                for (int i = 0; i < urlArr.size(); i++) {
                    JSONObject urlInfo = (JSONObject) urlArr.get(i);
                    int rowIndex = i + sqlRowCount;
                    urlInfo.forEach((urlName, url) -> {
                        getModel().setValue("sqlname", urlName, rowIndex);
                        getModel().setValue("sqlappname", belongAppName, rowIndex);
                        getModel().setValue("sqltype", sourceType, rowIndex);
                        getModel().setValue("urlpath", url, rowIndex);
                        getModel().setValue("sqlappid", belongAppId, rowIndex);
                        getModel().setValue("databasetype", dataBase, rowIndex);
                    });
                }
            }
            else if (ResManager.loadKDString("静态资源", "BizAppDeployTreePlugin_25", BOS_DEVPORTAL_PLUGIN).equals(sourceType) || ResManager.loadKDString("JAR包", "BizAppDeployTreePlugin_26", BOS_DEVPORTAL_PLUGIN).equals(sourceType)) 
            {
                int sourceRowCount = getModel().getEntryRowCount("sourceentryentity");
                getModel().batchCreateNewEntryRow("sourceentryentity", urlArr.size());
                for (int i = 0; i < urlArr.size(); i++) {
                    JSONObject urlInfo = (JSONObject) urlArr.get(i);
                    int rowIndex = i + sourceRowCount;
                    urlInfo.forEach((urlName, url) -> {
                        getModel().setValue("sourcename", urlName, rowIndex);
                        getModel().setValue("sourceapp", belongAppName, rowIndex);
                        getModel().setValue("sourcetype", sourceType, rowIndex);
                        getModel().setValue("sourceurl", url, rowIndex);
                        getModel().setValue("sourceappid", belongAppId, rowIndex);
                    });
                }
            }
        }
        else if ("appsequencecallback".equals(evt.getActionId()) && evt.getReturnData() != null) {
            @SuppressWarnings("unchecked")
            Map<String, String> returnInfo = (Map<String, String>) evt.getReturnData();
            // The map is walked once, so the id list and the number list stay in the same order,
            // and that order becomes the package order.
            List<String> appIdList = new ArrayList<String>(returnInfo.size());
            List<String> appNumList = new ArrayList<String>(returnInfo.size());
            for (Map.Entry<String, String> entry : returnInfo.entrySet()) {
                String bizAppId = entry.getKey();
                String bizAppNumber = entry.getValue();
                appIdList.add(bizAppId);
                appNumList.add(bizAppNumber);
            }
            getPageCache().put(SELECTAPPIDS, SerializationUtils.toJsonString(appIdList));
            getPageCache().put("appsequenceinfo", SerializationUtils.toJsonString(appNumList));
        }
    }

    /**
     * Each toolbar item key is passed on unchanged as the upload type of the upload dialog.
     */
    public void itemClick(ItemClickEvent e) {
        String key = e.getItemKey();
        switch (key) {
        case "uploaddbsql":
            upLoadResourceMethod("uploaddbsql");
            break;
        case "uploadpresql":
            upLoadResourceMethod("uploadpresql");
            break;
        case "uploadsource":
            upLoadResourceMethod("uploadsource");
            break;
        case "uploadjar":
            upLoadResourceMethod("uploadjar");
            break;
        default:
            break;
        }
    }

    /**
     * Opens the upload dialog limited to the apps in LEFTAPPIDS. When that key is blank, a tip is
     * shown instead of the dialog.
     */
    private void upLoadResourceMethod(String sourceType) {
        String leftAppIds = getPageCache().get("leftappids");
        if (StringUtils.isBlank(leftAppIds)) {
            getView().showTipNotification(ResManager.loadKDString("请先在【配置元数据】环节选中要导出的应用信息",
                "BizAppDeployTreePlugin_27", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        List<String> leftAppList = SerializationUtils.fromJsonString(leftAppIds, List.class);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置要打开的表单
        parameter.setFormId("bos_devp_uploadinfo");
        // 设置自定义参数
        parameter.setCustomParam("uploadsourcetype", sourceType);
        parameter.setCustomParam("selectappids", leftAppList);
        parameter.setCloseCallBack(new CloseCallBack(this, "uploadcallback"));
        getView().showForm(parameter);

    } 

    /**
     * Opens a multi-select app list filtered to the current developer's apps outside the excluded
     * isv. closedCallBack applies the same rule again to the returned rows.
     */
    private void addAppMeta() {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_devportal_app_layout", false);
        listShowParameter.setCaption(ResManager.loadKDString("应用选择", "BizAppDeployTreePlugin_28", BOS_DEVPORTAL_PLUGIN));
        listShowParameter.setFormId("bos_devp_apptreelistf7");
        listShowParameter.setCustomParam("runtime", false);
        List<QFilter> filterList = new ArrayList<>();
        String sourceISV = ISVService.getISVInfo().getId();
        QFilter isvFilter = new QFilter("isv", "=", sourceISV);
        QFilter kingdeeIsvFilter = new QFilter("isv", "!=", "kingdee");
        isvFilter.and(kingdeeIsvFilter);
        filterList.add(isvFilter);
        ListFilterParameter listFilterParameter = new ListFilterParameter(filterList, null);
        listShowParameter.setListFilterParameter(listFilterParameter); 
        listShowParameter.setMultiSelect(true);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "addappcallback"));
        getView().showForm(listShowParameter);
    }

    /**
     * The back buttons lead to the metadata tab, the SQL upload tab and the source upload tab, in
     * that order.
     */
    public void beforestep(String key) {
        Tab tab = getView().getControl(TABPANEL);
        if (BEFORE_STEP.equals(key)) {
            tab.activeTab("metatab");
        } else if (BEFORE_SQL.equals(key)) {
            tab.activeTab("uploadtab");
        } else if (BEFORE_SOURCE.equals(key)) {
            tab.activeTab("sourceupload");
        }
    }

    /**
     * The forward buttons lead to the SQL upload tab, the source upload tab and the package info
     * tab.
     */
    public void nextstep(String key) {
        Tab tab = getView().getControl(TABPANEL);
        if (NEXT_STEP.equals(key)) {
            tab.activeTab("uploadtab");
        } else if (NEXT_SOURCE.equals(key)) {
            tab.activeTab("sourceupload");
        } else if (NEXT_INFO.equals(key)) {
            tab.activeTab("packageinfo");
        }
    }

    /**
     * Removes the checked right-tree nodes and keeps the three caches built by getRightNodesList
     * in step: the node-map list, each app's cached subtree, and SELECTAPPIDS.
     */
    private void deleteNode(String bizAppId) {
        TreeView selectTree = getView().getControl(TREEVIEW_SELECT);
        List<String> ids = selectTree.getTreeState().getCheckedNodeIds();
        List<Map<String, Object>> selectRightNodes = selectTree.getTreeState().getSelectedNodes();
        if (ids.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要移除的元数据。",
                "BizAppDeployTreePlugin_29", BOS_DEVPORTAL_PLUGIN));
            return;
        }

        String selectTreeNodes = getPageCache().get(SELECTTREENODES);
        if (StringUtils.isNotBlank(selectTreeNodes)) {
            List<Map<String, Object>> selectTreeNodeList = SerializationUtils.fromJsonString(selectTreeNodes, List.class);
            // A cached map is removed when it equals one of the tree's selected node maps. The
            // remaining list is what the next getRightNodesList call starts from.
            selectRightNodes.forEach(selectTreeNode -> {
                selectTreeNodeList.remove(selectTreeNode);
            });
            String selectTreeNodesValue = SerializationUtils.toJsonString(selectTreeNodeList);
            getPageCache().put(SELECTTREENODES, selectTreeNodesValue);
        }

        String selectAppIds = getPageCache().get(SELECTAPPIDS);
        List<String> selectAppList = new ArrayList<String>();
        if (StringUtils.isNotBlank(selectAppIds)) {
            selectAppList = SerializationUtils.fromJsonString(selectAppIds, List.class);
            // An app's cached subtree loses every checked id. An app whose own node was checked is
            // dropped from the selection and from the cache. An app selected by a resource upload
            // alone has no cached subtree and is kept as it is.
            if (StringUtils.isNotBlank(ids)) {
                ListIterator<String> listIterator = selectAppList.listIterator();
                while (listIterator.hasNext()) {
                    String selectAppId = listIterator.next();
                    String selectAppNode = getPageCache().get(selectAppId);
                    if (StringUtils.isBlank(selectAppNode)) {
                        continue;
                    }
                    TreeNode selectAppTreeNode = SerializationUtils.fromJsonString(selectAppNode, TreeNode.class);
                    for (String selectTreeNodeId : ids) {
                        selectAppTreeNode.deleteChildNode(selectTreeNodeId);
                    }                
                    getPageCache().put(selectAppId, SerializationUtils.toJsonString(selectAppTreeNode));

                    if (ids.contains(selectAppId)) {
                        listIterator.remove();
                        getPageCache().remove(selectAppId);
                    }
                }
            }

        }
        // The list is written back even when nothing was cached, which stores an empty list.
        // confirm treats an empty list the same way as a missing one.
        getPageCache().put(SELECTAPPIDS, SerializationUtils.toJsonString(selectAppList)); 
        // ROOTNODE is taken out of the ids so the root itself survives. It is then unchecked so it
        // is not carried into the next delete.
        ids.remove(ROOTNODE);
        selectTree.deleteNodes(ids);
        selectTree.uncheckNode(ROOTNODE);
    }
    

    /**
     * getRightNodesList rebuilds the whole selection, so the list passed to addNodes also holds
     * apps that are already shown, and updateNodes then refreshes them. The two early tips cover
     * no checked node and no buildable node.
     */
    private void addNode(String bizAppId) {
        TreeView rightTree = getView().getControl(TREEVIEW_SELECT);
        TreeView leftTree = getView().getControl(TREEVIEW_AP);
        List<String> leftSelectIds = leftTree.getTreeState().getCheckedNodeIds();
        if (leftSelectIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要制作的元数据。",
                "BizAppDeployTreePlugin_30", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        List<TreeNode> deployappList = getRightNodesList();
        if (deployappList.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要制作的数据。",
                "BizAppDeployTreePlugin_31", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        rightTree.addNodes(deployappList);
        rightTree.updateNodes(deployappList);
        // With exactly one checked node the right tree scrolls to it. A parent node is shown and
        // expanded itself, while for a leaf its parent is.
        if (leftSelectIds.size() == 1) {
            List<Map<String, Object>> selectNodes = leftTree.getTreeState().getSelectedNodes();
            Map<String, Object> selectNodeInfo = selectNodes.get(0);
            String nodeId = (String) selectNodeInfo.get(SOURCE_ID);
            String parentNodeId = (String) selectNodeInfo.get(PARENTID);
            boolean isParent = (boolean) selectNodeInfo.get("isParent");
            if (isParent) {
                rightTree.showNode(nodeId);
                rightTree.expand(nodeId);
            } else {
                rightTree.showNode(parentNodeId);
                rightTree.expand(parentNodeId);
            }

        }
    }

    /**
     * Merges the left tree's selected node maps into SELECTTREENODES, sorts every cached map into
     * a bucket per kind, and then builds one right-tree app node per selected app. As side effects
     * it replaces SELECTAPPIDS, caches each app's subtree under the app id, and stores schema ids
     * under SCHEMAARRAY plus the app id.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<TreeNode> getRightNodesList() {
        List<Map<String, Object>> cloudMenu = new ArrayList<>();
        List<Map<String, Object>> appMenu = new ArrayList<>();
        List<Map<String, Object>> pageMenu = new ArrayList<>();
        List<Map<String, Object>> scriptMenu = new ArrayList<>();
        List<Map<String, Object>> codeRuleMenu = new ArrayList<>();
        List<Map<String, Object>> billTypeMenu = new ArrayList<>();
        List<Map<String, Object>> schemaMenu = new ArrayList<>();
        List<Map<String, Object>> workbenchMenu = new ArrayList<>();
        
        TreeView leftTree = getView().getControl(TREEVIEW_AP);
        List<Map<String, Object>> selectNodes = leftTree.getTreeState().getSelectedNodes();
        String selectNodesCache = getPageCache().get(SELECTTREENODES);
        List<Map<String, Object>> selectNodeCacheList = new ArrayList<>();
        if (StringUtils.isNotBlank(selectNodesCache)) {
            selectNodeCacheList = SerializationUtils.fromJsonString(selectNodesCache, List.class);
            // Maps already in the cached list are skipped by equality, so checking the same node
            // twice does not add its leaf twice.
            for (Map<String, Object> selectNode : selectNodes) {
                if (!selectNodeCacheList.contains(selectNode)) {
                    selectNodeCacheList.add(selectNode);
                }
            }
        }else {
            for (Map<String, Object> selectNode : selectNodes) {
                selectNodeCacheList.add(selectNode);
            }
        }
        String selectTreeNodesValue = SerializationUtils.toJsonString(selectNodeCacheList);
        getPageCache().put(SELECTTREENODES, selectTreeNodesValue);
        
        List<String> selectAppIdList = new ArrayList<>();
        for (Map<String, Object> selectNodeMap : selectNodeCacheList) {
            String bizId = (String) selectNodeMap.get(SOURCE_ID);
            String bizParent = (String) selectNodeMap.get(PARENTID);
            // Each id lands in the bucket of the first test that matches. The schema test runs
            // before the looser "bt", "cr" and "bench" suffix tests.
            if (bizId.endsWith("#cld")) {
                AppPackageUtil.pushSourceToCollection(cloudMenu, selectNodeMap, bizParent, selectAppIdList, 2);
            } else if (bizId.endsWith("#app")) {
                AppPackageUtil.pushSourceToCollection(appMenu, selectNodeMap, bizId, selectAppIdList, 0);
            } else if (bizId.endsWith(PAGE)) {
                AppPackageUtil.pushSourceToCollection(pageMenu, selectNodeMap, bizId, selectAppIdList, 0);
            } else if (bizId.endsWith(SCRIPT)) {
                AppPackageUtil.pushSourceToCollection(scriptMenu, selectNodeMap, bizId, selectAppIdList, 0);
            } else if (bizId.indexOf("schemasec") != -1) {
                AppPackageUtil.pushSourceToCollection(schemaMenu, selectNodeMap, bizParent, selectAppIdList, 2);
            } else if (bizId.endsWith("bt")) {
                AppPackageUtil.pushSourceToCollection(billTypeMenu, selectNodeMap, bizParent, selectAppIdList, 2);
            } else if (bizId.endsWith("cr")) {
                AppPackageUtil.pushSourceToCollection(codeRuleMenu, selectNodeMap, bizParent, selectAppIdList, 2);
            } else if (bizId.endsWith("bench")) {
                AppPackageUtil.pushSourceToCollection(workbenchMenu, selectNodeMap, bizParent, selectAppIdList, 2);
            }

            // A checked group node also selects its app. For example, "pagemeta#firmenu#A1"
            // contains a group id, and part 2 after splitting on '#' is A1. The group list is read
            // again for every cached node.
            JSONArray firNodesArr = AppPackageUtil.getFirNodes();
            for (Object firNodeObj : firNodesArr) {
                JSONObject firNode = (JSONObject) firNodeObj;
                String firNodeId = firNode.getString(SOURCE_ID);
                if (bizId.contains(firNodeId)) {
                    String bizAppId = bizId.split("#")[2];
                    if (!selectAppIdList.contains(bizAppId)) {
                        selectAppIdList.add(bizAppId);
                    }
                }
            } 
            // Packet-level page and script nodes and the two workbench scheme nodes carry no app
            // id of their own. Their parent id, such as "pagemeta#firmenu#A1", supplies it at part
            // 2.
            if (bizId.endsWith(SECPAGE) || bizId.endsWith(SECSCRIPT) || bizId.startsWith("workbench#sysmenu") || bizId.startsWith("workbench#permenu")) {
                String bizAppId = bizParent.split("#")[2];
                if (!selectAppIdList.contains(bizAppId)) {
                    selectAppIdList.add(bizAppId);
                }
            }
        }
        // App nodes are built in SELECTAPPIDS order. An app whose metadata cannot be loaded gets
        // no node, but its id stays in the saved list.
        List<TreeNode> addNodeList = new ArrayList<>(selectAppIdList.size());
        Map<String, String> treeNodeMap = new LinkedHashMap<String, String>();
        for (String bizAppId : selectAppIdList) {
            AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            if (appMeta == null) {
                continue;
            }
            String industryName = "";
            if (StringUtils.isNotBlank(appMeta.getIndustryId())) {
                long bizappIndustryId = appMeta.getIndustryId();
                DynamicObject industryObject = BusinessDataServiceHelper.loadSingleFromCache(bizappIndustryId, BOS_DEVP_INDUSTRY, "name");
                if (StringUtils.isNotBlank(industryObject)) {
                    industryName = BusinessDataServiceHelper.loadSingleFromCache(bizappIndustryId, BOS_DEVP_INDUSTRY).getLocaleString("name").getLocaleValue();
                }
            }
            String firNodeText = "【" + appMeta.getName().getLocaleValue() + "】" + ResManager.loadKDString("已选元数据", "BizAppDeployTreePlugin_32", BOS_DEVPORTAL_PLUGIN);
            if (StringUtils.isNotBlank(industryName)) {
                firNodeText = "【" + appMeta.getName().getLocaleValue() + "（" + industryName + "）】" + ResManager.loadKDString("已选元数据", "BizAppDeployTreePlugin_32", BOS_DEVPORTAL_PLUGIN);
            }
            TreeNode appNode = new TreeNode(ROOTNODE, bizAppId, firNodeText);
            addNodeList.add(appNode);

            // Buckets hold nodes of every app. A node belongs to the current app when its parent
            // id contains the app id as a substring.
            cloudMenu.forEach(cloudInfo -> {
                String cloudParentID = (String) cloudInfo.get(PARENTID);
                if (cloudParentID.indexOf(bizAppId) != -1) {
                    String cloudId = (String) cloudInfo.get("id");
                    String cloudName = (String) cloudInfo.get("text");
                    // The left group id is reused as the right group id, and the group gets a
                    // fixed localized title, so the right tree's ids mirror the left's.
                    TreeNode cloudFirMenu = new TreeNode(bizAppId, cloudParentID, ResManager.loadKDString("业务云", "BizAppDeployTreePlugin_3", BOS_DEVPORTAL_PLUGIN));
                    appNode.addChild(cloudFirMenu);
                    TreeNode cloudSecMenu = new TreeNode(cloudParentID, cloudId, cloudName);
                    cloudFirMenu.addChild(cloudSecMenu);
                }
            });

            appMenu.forEach(appInfo -> {
                String appParentID = (String) appInfo.get(PARENTID);
                if (appParentID.indexOf(bizAppId) != -1) {
                    String appId = (String) appInfo.get("id");
                    String appName = (String) appInfo.get("text");
                    TreeNode appFirMenu = new TreeNode(bizAppId, appParentID, ResManager.loadKDString("应用信息(包括菜单、功能分组)", "BizAppDeployTreePlugin_0", BOS_DEVPORTAL_PLUGIN));
                    appNode.addChild(appFirMenu);
                    TreeNode appSecMenu = new TreeNode(appParentID, appId, appName);
                    appFirMenu.addChild(appSecMenu);
                }
            });

            // Pages and scripts are built by chooseNode, which rebuilds the function packet level
            // from the app's metadata.
            if (!pageMenu.isEmpty()) {
                String pageNodeId = "pagemeta#firmenu#" + bizAppId;
                chooseNode(pageMenu, bizAppId, appNode, ResManager.loadKDString("页面", "BizAppDeployTreePlugin_1", BOS_DEVPORTAL_PLUGIN), pageNodeId, SECPAGE);
            }

            if (!scriptMenu.isEmpty()) {
                String scriptNodeId = "scriptmeta#firmenu#" + bizAppId;
                chooseNode(scriptMenu, bizAppId, appNode, ResManager.loadKDString("脚本", "BizAppDeployTreePlugin_2", BOS_DEVPORTAL_PLUGIN), scriptNodeId, SECSCRIPT);
            }

            if (!billTypeMenu.isEmpty()) {

                // The bill type group is created once, on the first matching leaf, and every leaf
                // of this app is added under it.
                boolean billTypeFlag = true;
                TreeNode billFirMenu = new TreeNode();
                for (Map<String, Object> billTypeInfo : billTypeMenu) {
                    String secParentId = (String) billTypeInfo.get(PARENTID);
                    if (secParentId.indexOf(bizAppId) != -1) {
                        if (billTypeFlag) {
                            billFirMenu = new TreeNode(bizAppId, secParentId, ResManager.loadKDString("单据类型", "BizAppDeployTreePlugin_33", BOS_DEVPORTAL_PLUGIN));
                            appNode.addChild(billFirMenu);
                            billTypeFlag = false;
                        }

                        String secId = (String) billTypeInfo.get("id");
                        String secText = (String) billTypeInfo.get("text");
                        TreeNode billSecMenu = new TreeNode(secParentId, secId, secText);
                        billFirMenu.addChild(billSecMenu);
                    }
                }
            }

            if (!codeRuleMenu.isEmpty()) {
                TreeNode codeFirMenu = new TreeNode();
                boolean codeRuleFlag = true;
                for (Map<String, Object> codeRuleInfo : codeRuleMenu) {
                    String secParentId = (String) codeRuleInfo.get(PARENTID);
                    if (secParentId.indexOf(bizAppId) != -1) {
                        if (codeRuleFlag) {
                            codeFirMenu = new TreeNode(bizAppId, secParentId, ResManager.loadKDString("编码规则", "BizAppDeployTreePlugin_34", BOS_DEVPORTAL_PLUGIN));
                            appNode.addChild(codeFirMenu);
                            codeRuleFlag = false;
                        }
                        String secId = (String) codeRuleInfo.get("id");
                        String secText = (String) codeRuleInfo.get("text");
                        TreeNode codeSecMenu = new TreeNode(secParentId, secId, secText);
                        codeFirMenu.addChild(codeSecMenu);
                    }
                }
            }

            if (!workbenchMenu.isEmpty()) {
                // First the distinct second-level scheme nodes of this app are collected. Then one
                // group is built holding a node per scheme type, and leaves are matched to those
                // nodes by exact parent id.
                List<String> thirdParentIds = new ArrayList<>();
                for (Map<String, Object> workbenchInfo : workbenchMenu) {
                    String thirdParentId = (String) workbenchInfo.get(PARENTID);
                    if (!thirdParentIds.contains(thirdParentId)) {
                        if (thirdParentId.indexOf(bizAppId) != -1) {
                            thirdParentIds.add(thirdParentId);
                        }
                    }
                }
                boolean workbenchFirFlag =true;
                TreeNode workbenchFirMenu = new TreeNode();
                for (String secMenuId : thirdParentIds) {
                    String workbenchFirNodeId = "workbench#firmenu#" + bizAppId;
                    if (workbenchFirFlag) {
                        workbenchFirMenu = new TreeNode(bizAppId, workbenchFirNodeId, ResManager.loadKDString("应用工作台", "BizAppDeployTreePlugin_4", BOS_DEVPORTAL_PLUGIN));
                        appNode.addChild(workbenchFirMenu);
                        workbenchFirFlag = false;
                    }
                    String secMenuName = "";
                    if (secMenuId.startsWith("workbench#sysmenu")) {
                        secMenuName = ResManager.loadKDString("默认方案", "BizAppDeployTreePlugin_19", BOS_DEVPORTAL_PLUGIN);
                    } else if (secMenuId.startsWith("workbench#permenu")) {
                        secMenuName = ResManager.loadKDString("个性方案", "BizAppDeployTreePlugin_20", BOS_DEVPORTAL_PLUGIN);
                    }
                    TreeNode workbenchSecMenu = new TreeNode(workbenchFirNodeId, secMenuId, secMenuName);
                    workbenchFirMenu.addChild(workbenchSecMenu);

                    workbenchMenu.forEach(workbenchInfo -> {
                        String thirdId = (String) workbenchInfo.get("id");
                        String thirdParentId = (String) workbenchInfo.get(PARENTID);
                        String thirdText = (String) workbenchInfo.get("text");
                        if (secMenuId.equals(thirdParentId)) {
                            TreeNode workbenchThiMenu = new TreeNode(thirdParentId, thirdId, thirdText);
                            workbenchSecMenu.addChild(workbenchThiMenu);
                        }
                    });

                }
            }
            
            if (schemaMenu != null && schemaMenu.size() > 0) {
                TreeNode firNode = new TreeNode();
                boolean schemaFlag = true;
                JSONArray schemaArray = new JSONArray();
                // The array is new for each app, so schema ids never mix between apps. An app with
                // no schema match here writes nothing, and an older entry stays until confirm
                // clears it.
                for (Map<String, Object> schemaInfo : schemaMenu) {
                    String secParentId = (String) schemaInfo.get(PARENTID);
                    if (secParentId.indexOf(bizAppId) != -1) {
                        if (schemaFlag) {
                            firNode = new TreeNode(bizAppId, secParentId,
                                    ResManager.loadKDString("自定义控件方案", "BizAppDeployTreePlugin_35", BOS_DEVPORTAL_PLUGIN));
                            appNode.addChild(firNode);
                            schemaFlag = false;
                        }
                        String secId = (String) schemaInfo.get("id");
                        String secText = (String) schemaInfo.get("text");
                        // the text is "<name>-<id>", and a name may hold '-' itself
                        String schemaId = secText.substring(secText.lastIndexOf('-') + 1);
                        // Example: text "My-Grid-S01" gives "S01", the id that confirm later
                        // passes to exportCustomSchemaSql to write S01.sql.
                        schemaArray.add(schemaId);
                        // The whole array is written back on every match, so the app's own key
                        // ends up holding every schema id collected for this app.
                        getPageCache().put(SCHEMAARRAY + bizAppId, schemaArray.toString());
                        TreeNode secNode = new TreeNode(secParentId, secId, secText);
                        firNode.addChild(secNode);
                    }
                }
            }

            // An app with no matched children is left out of the returned nodes and is not cached.
            // Its id is still saved in SELECTAPPIDS.
            List<TreeNode> appChildNodes = appNode.getChildren();
            if (appChildNodes == null) {
                addNodeList.remove(appNode);
            }else {
                treeNodeMap.put(bizAppId, SerializationUtils.toJsonString(appNode));
            }

        }
        getPageCache().put(SELECTAPPIDS, SerializationUtils.toJsonString(selectAppIdList));
        if (!treeNodeMap.isEmpty()) {
            // All subtrees are cached in one call, keyed by the bare app id, which is the key
            // deleteNode and confirm read them back with.
            getPageCache().put(treeNodeMap); 
        }
        
        return addNodeList;
    }

    /**
     * Builds the page or script group for one app. It collects the distinct second-level ids of
     * leaves whose id contains the app id, matches each to the function packet of that id
     * (skipping packets of type "1"), and hangs that second-level id's leaves under it. The group
     * node is made once, on the first packet that matches.
     */
    private void chooseNode(List<Map<String, Object>> thirdMenu, String bizAppId, TreeNode appNode, String firMenuName, String firMenuId, String secNum) {
        List<String> thirdParentIds = new ArrayList<>();
        for (int i = 0; i < thirdMenu.size(); i++) {
            Map<String, Object> thirdMap = thirdMenu.get(i);
            String sourceId = (String) thirdMap.get("id");
            String thirdParentId = (String) thirdMap.get(PARENTID);
            if (!thirdParentIds.contains(thirdParentId)) {
                if (sourceId.contains(bizAppId)) {
                    thirdParentIds.add(thirdParentId);
                }
            }
        }

        boolean sourceFlag = true;
        TreeNode firMetaMenu = new TreeNode();
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        List<AppFunctionPacketElement> functionPacketElements = appMeta.getAppFunctionPackets();
        for (String secNodeId : thirdParentIds) {
            // The packet id is the text before secNum; for example, "P7#secscript" with secNum
            // "#secscript" gives P7.
            String unitId = secNodeId.substring(0, secNodeId.indexOf(secNum));
            for (AppFunctionPacketElement functionElement : functionPacketElements) {
                String funcType = functionElement.getType();
                if (!"1".equals(funcType)) {                    
                    String functionId = functionElement.getId();
                    if (unitId.equals(functionId)) {
                        if (sourceFlag) {
                            firMetaMenu = new TreeNode(bizAppId, firMenuId, firMenuName);
                            appNode.addChild(firMetaMenu);
                            sourceFlag = false;
                        }
                        String bizUnitName = functionElement.getName().getLocaleValue();
                        TreeNode secMetaMenu = new TreeNode(firMenuId, secNodeId, bizUnitName);
                        firMetaMenu.addChild(secMetaMenu);
                        thirdMenu.forEach(thiMenuInfo -> {
                            String thirdId = (String) thiMenuInfo.get("id");
                            String thirdParentId = (String) thiMenuInfo.get(PARENTID);
                            String thirdText = (String) thiMenuInfo.get("text");
                            // Leaf ids are "<app id>#<source id>_page" or "_script", so part 0
                            // names the owning app. This exact check narrows the substring filter
                            // used above.
                            String sourceAppId = thirdId.split("#")[0];
                            if (secNodeId.equals(thirdParentId) && sourceAppId.equals(bizAppId)) {
                                TreeNode thiMetaMenu = new TreeNode(thirdParentId, thirdId, thirdText);
                                secMetaMenu.addChild(thiMetaMenu);
                            }
                        });
                    }
                }

            }
        }
    }

    /**
     * Validates the selection and, for a patch, the version. For each selected app it writes
     * metadata and SQL under datamodel/<version>/main/<app number>, writes its descriptors and
     * file list, zips everything into dm/<cloud>-<app>-dm.zip and records the MD5. It then adds
     * jars, static files and control resources with their MD5s, writes kdpkgs.xml or appInfo.xml,
     * zips the package, uploads it and opens its url.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void confirm(String defaultAppId) {

        String selectAppIds = getPageCache().get(SELECTAPPIDS);
        if (StringUtils.isBlank(selectAppIds)) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要导出的元数据。", "BizAppDeployTreePlugin_36", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        List<String> selectAppList = SerializationUtils.fromJsonString(selectAppIds, List.class);
        if (selectAppList == null || selectAppList.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要导出的元数据。",
                "BizAppDeployTreePlugin_36", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        
        boolean patchChecked = (boolean) getModel().getValue(PATCHCHECKED);
        if (patchChecked) {
            // Only the first two dot-separated parts of the DB version are used, to build the
            // pattern below.
            String DBversion = DBVersion.getVer();
            String[] DBversionInfo = DBversion.split("\\.");
            String majorVersion = DBversionInfo[0];
            String minorVersion = DBversionInfo[1];

            String pkVersion = (String) getModel().getValue(PKVERSION);
            if (StringUtils.isBlank(pkVersion)) {
                getView().showTipNotification(ResManager.loadKDString("以补丁方式制作的安装包必须填写版本号。", "BizAppDeployTreePlugin_38", BOS_DEVPORTAL_PLUGIN));
                return;
            }
            // The major and minor parts must be the DB version's, and the last part takes 1 to 5
            // digits. For example, DB version "5.0.x" builds "5\.0\.[0-9]{1,5}", which accepts
            // "5.0.123".
            boolean versionFlag = pkVersion.matches(majorVersion + "\\." + minorVersion + "\\.[0-9]{1,5}");
            if (!versionFlag) {
                getView().showTipNotification(ResManager.loadKDString("请比对参考格式填写版本号。", "BizAppDeployTreePlugin_37", BOS_DEVPORTAL_PLUGIN));
                return;
            }
        }
        List<String> appNumberList = new ArrayList<>();
        if (selectAppList != null && selectAppList.size() > 0) {
            // The launching app names the package for every app in it: its cloud and number form
            // the outer package name, and its version names the shared datamodel folder.
            AppMetadata defaultAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(defaultAppId, false);
            String defaultAppNum = defaultAppMeta.getNumber().toLowerCase();
            String defaultCloudId = defaultAppMeta.getBizCloudID();
            
            String defaultAppVersion = DevportalUtil.getAppVerion(defaultAppNum);
            DynamicObject defaultCloudObject = BusinessDataServiceHelper.loadSingleFromCache(defaultCloudId, BOS_DEVPORTAL_BIZCLOUD, "number,baseapp");
            String defaultCloudNum = defaultCloudObject.getString("number").toLowerCase();
            String defaultAppPackageName = defaultCloudNum + "-" + defaultAppNum + "-dm";
            String defaultDMPath = LOCALPATH + File.separator + defaultAppPackageName;
            //对traceid取sha256摘要
            String traceIdHash = Hashing.sha256().hashString(RequestContext.get().getTraceId(), Charsets.UTF_8).toString();
            // The path is cached as ZIP_PATH because zipDMFile reads it from the page cache.
            String defaultZipPath = defaultDMPath + File.separator + traceIdHash;
            getPageCache().put(ZIP_PATH, defaultZipPath);
            // Every app folder sits under this one path, so all apps share the launching app's
            // version folder.
            String defaultAppPath = FileUtils.cleanString(defaultZipPath + File.separator + DATAMODEL + File.separator + defaultAppVersion + File.separator + "main");
            try {
                File defaultAppFile = new File(defaultAppPath).getCanonicalFile();
                defaultAppFile.mkdirs();
            } catch(Exception e) {
                getView().showErrorNotification(ResManager.loadKDString("安装包创建失败。失败原因", "BizAppDeployTreePlugin_39", BOS_DEVPORTAL_PLUGIN) + e.getMessage());
                return;
            }
            
            List<String> appZipNames = new ArrayList<>();
            Map<String, String> appMD5Map = new HashMap<>();
            int sqlRowCount = getModel().getEntryRowCount(SQLENTRYENTITY);
            // Schema leaves of all apps go into one list, because their resources are written to
            // the shared package root rather than an app folder.
            List<String> customSchemaList = new ArrayList<>();
            // Error text from the last left-tree build, written to errorInfo.txt near the end of
            // the export.
            String detailErrorInfo = getPageCache().get(DETAILERRORINFO);
            for (String selectAppId : selectAppList) {
                JSONArray dbschemaMsg = new JSONArray();
                JSONArray preinsdataMsg = new JSONArray();
                
                // putSqlIntoApp fills the two arrays that are read below as objects holding a url
                // name and a url, one array for table SQL and one for pre-set data.
                AppPackageUtil.putSqlIntoApp(sqlRowCount, selectAppId, dbschemaMsg, preinsdataMsg, getModel());

                List<String> pageIds = new ArrayList<>();
                List<String> scriptIds = new ArrayList<>();
                boolean appFlag = false;
                boolean cloudFlag = false;
                List<String> btIdList = new ArrayList<>();
                List<String> crIdList = new ArrayList<>();
                List<Long> wkBenchList = new ArrayList<>();
                List<String> treeNodeList = new ArrayList<>();
                
                // The app's cached subtree decides which metadata is exported. An app selected
                // only through an upload has none, so it gets just its uploaded SQL and
                // descriptors.
                String selectAppNode = getPageCache().get(selectAppId);
                if (StringUtils.isNotBlank(selectAppNode)) {
                    TreeNode selectAppTreeNode = SerializationUtils.fromJsonString(selectAppNode, TreeNode.class);
                    AppPackageUtil.getTreeNodeChildren(selectAppTreeNode, treeNodeList);
                }
                
                // Leaves are classified by their ending. Examples: "A1#F9_page" gives page F9,
                // "C3#cld" sets the cloud flag, "R5#cr" gives rule R5, and "101#bench" gives
                // scheme id 101.
                for (String id : treeNodeList) {
                    if (id.endsWith("_page")) {
                        String pageSource = id.split("#")[1];
                        String pageId = pageSource.substring(0, pageSource.indexOf("_page"));
                        pageIds.add(pageId);
                    } else if (id.endsWith("_script")) {
                        String scriptSource = id.split("#")[1];
                        String scriptId = scriptSource.substring(0, scriptSource.indexOf("_script"));
                        scriptIds.add(scriptId);
                    } else if (id.endsWith("#cld")) {
                        cloudFlag = true;
                    } else if (id.endsWith("#app")) {
                        appFlag = true;
                    } else if (id.endsWith("cr")) {
                        crIdList.add(id.split("#cr")[0]);
                    } else if (id.endsWith("bt")) {
                        btIdList.add(id.split("#bt")[0]);
                    }else if (id.contains("schemasec")) {
                        customSchemaList.add(id);
                    }else if (id.endsWith("bench")) {
                        String wkBenchId = id.split("#")[0];
                        wkBenchList.add(Long.valueOf(wkBenchId));
                    }
                }

                // An app whose metadata cannot be loaded is skipped before any folder is made, and
                // its number does not reach appInfo.xml.
                AppMetadata selectAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(selectAppId, false);
                if(selectAppMeta == null) {
                    continue;
                }
                String selectAppNum = selectAppMeta.getNumber().toLowerCase();
                appNumberList.add(selectAppNum);
                String selectCloudId = selectAppMeta.getBizCloudID();
                DynamicObject selectCloudObject = BusinessDataServiceHelper.loadSingleFromCache(selectCloudId, BOS_DEVPORTAL_BIZCLOUD, "number");
                String selectCloudNum = selectCloudObject.getString("number").toLowerCase();
                // SELECT_APP_PATH tells exportSource and exportCustomSchemaSql which folder to
                // write into. It is removed again once this app's XML has been written.
                String selectAppPath = FileUtils.cleanString(defaultAppPath + File.separator + selectAppNum);
                getPageCache().put(SELECT_APP_PATH, selectAppPath);

                String appPackageName = selectCloudNum + "-" + selectAppNum + "-dm";
                InputStream appMD5Input = null;
                try {
                    File selectAppFile = new File(selectAppPath).getCanonicalFile();
                    if (!selectAppFile.exists()) {
                        selectAppFile.mkdirs();
                    }              
                    if (cloudFlag) {
                        DevportalUtil.expCloudMetadata(selectCloudId, selectAppPath, "EXPORT_CLOUD");
                    }
                    if (appFlag) {
                        DevportalUtil.expAppMetadata(selectAppId, selectAppPath, "EXPORT_APP");
                    }
                                      
                    if (!pageIds.isEmpty()) {
                        for (String pageId : pageIds) {
                            // A page whose form metadata no longer exists is skipped without a
                            // message.
                            if (QueryServiceHelper.exists("bos_formmeta", pageId)) {
                                DevportalUtil.expFormMetadata(pageId, selectAppPath, "EXPORT_PAGE");
                            }
                        }
                    }
                                        
                    if (!scriptIds.isEmpty()) {
                        for (String scriptId : scriptIds) {
                            DevportalUtil.expScriptMeta(scriptId, selectAppPath);
                        }
                    }                    

                    if (dbschemaMsg != null && dbschemaMsg.size() > 0) {
                        for (int i = 0; i < dbschemaMsg.size(); i++) {
                            JSONObject urlObj = (JSONObject) dbschemaMsg.get(i);
                            String urlName = urlObj.getString(URL_NAME);
                            String url = urlObj.getString(URL);
                            AppPackageUtil.exportSchOrPreSource(selectAppPath, urlName, url, "dbschema");
                        }
                    }

                    if (preinsdataMsg != null && preinsdataMsg.size() > 0) {
                        for (int i = 0; i < preinsdataMsg.size(); i++) {
                            JSONObject urlObj = (JSONObject) preinsdataMsg.get(i);
                            String urlName = urlObj.getString(URL_NAME);
                            String url = urlObj.getString(URL);
                            AppPackageUtil.exportSchOrPreSource(selectAppPath, urlName, url, PREINSDATA);
                        }
                    }
                    
                    // Collects the names of pre-set SQL files written for code rules, bill types,
                    // schemas and workbench schemes, so createAppXML can list them.
                    List<String> sqlNameList = new ArrayList<>();
                    
                    if (!crIdList.isEmpty()) {
                        List<CoderuleFile> coderuleFileList = CodeRuleServiceHelper.exportCodeRuleByCoderuleID(crIdList);
                        if (!coderuleFileList.isEmpty()) {
                            for (CoderuleFile coderuleFile : coderuleFileList) {
                                sqlNameList.add(coderuleFile.getFileName() + ".sql");
                                exportSource(coderuleFile);
                            }
                        }
                    }

                    if (!btIdList.isEmpty()) {
                        List<BillTypeFile> billtypeExportFileList = BillTypeServiceHelper.exportBillTypeByIds(btIdList);
                        if (!billtypeExportFileList.isEmpty()) {
                            for (BillTypeFile billtypeFile : billtypeExportFileList) {
                                sqlNameList.add(billtypeFile.getFileName() + ".sql");
                                exportSource(billtypeFile);
                            }
                        }
                    }
                    
                    // SCHEMAARRAY + app id holds the schema ids that getRightNodesList collected for
                    // that app.
                    JSONArray schemaArray = JSONArray.parseArray(getPageCache().get(SCHEMAARRAY + selectAppId));
                    // A missing entry fails the null check, so apps without schemas skip this
                    // step.
                    if (null != schemaArray && schemaArray.size() > 0) {
                        for (Object schemaIdObj : schemaArray) {
                            String schemaId = (String) schemaIdObj;
                            sqlNameList.add(schemaId + ".sql");
                            exportCustomSchemaSql(schemaId);
                        }
                    }
                    boolean hasXmlFlag = false;
                    // The flag returned by exportPageScheme is passed to createAppXML as
                    // hasXmlFlag. It stays false when no scheme was selected.
                    if (!wkBenchList.isEmpty()) {
                        hasXmlFlag = AppPackageUtil.exportPageScheme(wkBenchList, selectAppPath, sqlNameList);                       
                    }

                    // Both descriptors are written before the file list is built, so any file they
                    // place under datamodel is listed and zipped with the app.
                    AppPackageUtil.createDataModelXML(selectAppId, selectAppNum, selectCloudNum, defaultAppVersion, defaultZipPath);
                    AppPackageUtil.createAppXML(selectAppId, selectAppNum, selectAppPath, dbschemaMsg, preinsdataMsg, sqlNameList, hasXmlFlag);
                    getPageCache().remove(SELECT_APP_PATH);
                    List<String> fileList = new ArrayList<>();
                    String datamodelPath = defaultZipPath + File.separator + DATAMODEL;
                    // Paths are cut after the first "datamodel", so
                    // ".../datamodel/1.0/main/app1/x.xml" is listed as "/1.0/main/app1/x.xml". The
                    // list file itself is left out.
                    List<String> appSourceList = DevportalUtil.recursiveFiles(datamodelPath, fileList);
                    StringBuilder appRelPathBuilder = new StringBuilder();
                    appSourceList.forEach(appSource -> {
                        int datamodelIndex = appSource.indexOf(DATAMODEL);
                        String appRelPath = appSource.substring(datamodelIndex + DATAMODEL.length());
                        if (!appRelPath.endsWith("filelist.txt")) {
                            appRelPathBuilder.append(appRelPath);
                            appRelPathBuilder.append(System.lineSeparator());
                        }
                    });

                    String appInfoPath = datamodelPath + File.separator + "filelist.txt";
                    createLogInfo(appRelPathBuilder.toString(), appInfoPath);
                    // Zips the folder cached as ZIP_PATH into dm/<package name>.zip; an IO error
                    // there surfaces as a runtime exception caught below.
                    zipDMFile(appPackageName);
                    
                    appZipNames.add(appPackageName);
                    String dmPath = defaultZipPath + File.separator + "dm" + File.separator + appPackageName + ".zip";
                    Path zipPath = Paths.get(FileUtils.cleanString(DevportalUtil.checkFilePath(dmPath)));
                    appMD5Input = Files.newInputStream(zipPath);
                    // The MD5 of each dm zip is keyed by its package name, and createKdpkgsXML
                    // receives the whole map.
                    String dmMD5Val = DigestUtils.md5Hex(appMD5Input);
                    appMD5Map.put(appPackageName, dmMD5Val);
                    // The app folder is deleted after zipping so the next app's file list and zip
                    // do not include this app's files.
                    if (selectAppFile.exists()) {
                        AppUtils.deleteKd(selectAppFile);
                    }
                                      
                } catch (Exception e) {
                    // Any failure stops the whole export. The clean-up at the end of the export does
                    // not run for this return, so the working folder is left in place.
                    getView().showErrorNotification(e.getMessage());
                    return;
                }finally {
                    if (appMD5Input != null) {
                        try {
                            appMD5Input.close();
                        } catch(Exception exception) {
                            AppUtils.addLog("bos_devportal_bizapp", "io", exception.getMessage());
                        }
                        
                    }
                }
            }
            
            Map<String, String> jarMD5Map = new HashMap<String, String>();
            Map<String, String> staticSourceMD5Map = new HashMap<String, String>();
            List<String> customStaticList = new ArrayList<>();
            InputStream zipInput = null;
            try {
                JSONArray jarMsg = new JSONArray();
                JSONArray staticSourceMsg = new JSONArray();
                AppPackageUtil.getJarAndStaticResource(jarMsg, staticSourceMsg, getModel());
                for (int i = 0; i < jarMsg.size(); i++) {
                    JSONObject urlObj = (JSONObject) jarMsg.get(i);
                    String urlName = urlObj.getString(URL_NAME);
                    String url = urlObj.getString(URL);
                    String sourceAppId = urlObj.getString("sourceappid"); 
                    // Each jar is copied to jar/<name> under the package root. Its MD5 is stored
                    // as "<owning app number>-<md5>", keyed by the jar name.
                    AppPackageUtil.exportJarOrStaticSource(defaultZipPath, urlName, url, "jar");
                    String jarStr = defaultZipPath + File.separator + "jar" + File.separator + urlName;
                    String checkJarStr = FileUtils.cleanString(DevportalUtil.checkFilePath(jarStr));
                    Path jarPath = Paths.get(checkJarStr);
                    try (InputStream jarInputStream = Files.newInputStream(jarPath);) {
                        String jarMD5Val = DigestUtils.md5Hex(jarInputStream);
                        String appNum = AppMetaServiceHelper.loadAppMetadataFromCacheById(sourceAppId, false).getNumber();
                        String jarValue = appNum + "-" + jarMD5Val;
                        jarMD5Map.put(urlName, jarValue);
                    } catch (Exception exception) {
                        AppUtils.addLog("bos_devportal_bizapp", "io", exception.getMessage());
                        // a patch names every jar with its MD5 in kdpkgs.xml
                        if (patchChecked) {
                            throw new IOException(exception.getMessage(), exception);
                        }
                    }
                }

                // Static files are copied to resource/uploadsource, and their MD5s are keyed by
                // file name. A failure to read one is only logged, whether or not this is a patch.
                if (staticSourceMsg != null && staticSourceMsg.size() > 0) {
                    for (int i = 0; i < staticSourceMsg.size(); i++) {
                        JSONObject urlObj = (JSONObject) staticSourceMsg.get(i);
                        String urlName = urlObj.getString(URL_NAME);
                        String url = urlObj.getString(URL);
                        AppPackageUtil.exportJarOrStaticSource(defaultZipPath, urlName, url, "resource" + File.separator + "uploadsource");
                        String staticStr = defaultZipPath + File.separator + "resource" + File.separator + "uploadsource" + File.separator + urlName;
                        String checkStaticStr = FileUtils.cleanString(DevportalUtil.checkFilePath(staticStr));
                        Path staticPath = Paths.get(checkStaticStr);
                        try (InputStream staticInputStream = Files.newInputStream(staticPath);) {                           
                            String staticMD5Val = DigestUtils.md5Hex(staticInputStream);
                            staticSourceMD5Map.put(urlName, staticMD5Val);
                        } catch (Exception exception) {
                            AppUtils.addLog("bos_devportal_bizapp", "io", exception.getMessage());
                        }
                    }
                }
                
                List<String> schemaIds = new ArrayList<>();
                if (null != customSchemaList && customSchemaList.size() > 0) {
                    for (String customSchema : customSchemaList) {
                        // Example: "S1#schemasec#isv1#schemasec#m2#schemasec#<files>" splits into
                        // S1, isv1, m2 and the file JSON. Each file url is exported under
                        // schemasource/S1/webapp/isv/isv1/m2/S1.
                        String[] customSchemaInfos = customSchema.split(SCHEMASECCONSTANT);
                        String schemaId = customSchemaInfos[0];
                        String isvId = customSchemaInfos[1];
                        String moduleId = customSchemaInfos[2];
                        schemaIds.add(schemaId);
                        String sourceInfo = customSchemaInfos[3];
                        List<Map<String, Object>> customSourceList = SerializationUtils.fromJsonString(sourceInfo, List.class);
                        for (int j = 0; j < customSourceList.size(); j++) {
                            Map<String, Object> customSource = customSourceList.get(j);
                            String sourceUrl = (String)customSource.get("url");
                            String schemaPath = defaultZipPath + File.separator + "schemasource" + File.separator + schemaId + File.separator + "webapp" + File.separator + "isv" + File.separator + isvId + File.separator + moduleId + File.separator + schemaId;
                            AppPackageUtil.exportCustomResource(sourceUrl,schemaPath, defaultZipPath, schemaId);
                        }
                    }
                }
                JSONArray customFiles = new JSONArray();
                // resource/custom is created to hold the per-schema zips. schemasource is handed
                // to the zipper only when some file was actually written into it.
                if (!schemaIds.isEmpty()) {
                    String checkFilePath = FileUtils.cleanString(defaultZipPath + File.separator + RESOURCE + File.separator + "custom");
                    File resourceFile = new File(checkFilePath);
                    if (!resourceFile.exists()) {
                        resourceFile.mkdirs();
                    }
                    
                    String customResourcePath = FileUtils.cleanString(defaultZipPath + File.separator + "schemasource");
                    File customResourceFile = new File(customResourcePath);
                    if (customResourceFile.exists()) {
                        customFiles.add(customResourcePath);
                    }
                } 
                Map<String, String> customMD5Map = new HashMap<String, String>(schemaIds.size());
                // One zip per schema id is written as resource/custom/<id>.zip, with the id passed
                // to the zipper. Its name is added to customStaticList and its MD5 to a map keyed
                // by zip name.
                for (String schemaId : schemaIds) {
                    String customZip = FileUtils.cleanString(defaultZipPath + File.separator + RESOURCE + File.separator + "custom" + File.separator + schemaId + ".zip");
                    Path customZipPath = Paths.get(DevportalUtil.checkFilePath(customZip));
                    try (ZipOutputStream customZipOut = new ZipOutputStream(Files.newOutputStream(customZipPath));) {
                        DevportalUtil.zipFile(customFiles, customZipOut, schemaId);
                        customStaticList.add(schemaId + ".zip");
                    }
                    try (InputStream customInputStream = Files.newInputStream(customZipPath);) {
                        String customMD5Val = DigestUtils.md5Hex(customInputStream);
                        customMD5Map.put(schemaId + ".zip", customMD5Val);
                    } catch (Exception exception) {
                        AppUtils.addLog("bos_devportal_bizapp", "io", exception.getMessage());
                    }
                }
                if (!customMD5Map.isEmpty()) {
                    // These MD5s are kept in the page cache, which is handed to createKdpkgsXML
                    // with the other maps.
                    getPageCache().put(customMD5Map); 
                }
                
                // A patch gets kdpkgs.xml built from all MD5 maps. Otherwise appInfo.xml lists app
                // numbers, in the order chosen in the install-order dialog when one was set, or
                // else in export order.
                if (patchChecked) {
                    Control descriptionControl = getControl("pacckdescription");
                    Control nameControl = getControl("packagename");
                    AppPackageUtil.createKdpkgsXML(appZipNames, appMD5Map, defaultZipPath, jarMD5Map, staticSourceMD5Map, customStaticList, getView(), getPageCache(), getModel(), descriptionControl, nameControl);
                }else {
                    String appSequenceInfo = getPageCache().get("appsequenceinfo");
                    if (StringUtils.isNotBlank(appSequenceInfo)) {
                        appNumberList = SerializationUtils.fromJsonString(appSequenceInfo, List.class);
                    }
                    if (null != appNumberList && appNumberList.size() > 0) {
                        String packagePath = defaultZipPath + File.separator + "appInfo.xml";
                        AppPackageUtil.createAppInfo(defaultZipPath, appNumberList, packagePath); 
                    }
                }
                // 将收集的详细错误信息写入日志文件
                if (StringUtils.isNotBlank(detailErrorInfo)) {
                    String packagePath = defaultZipPath + File.separator + "errorInfo.txt";
                    createLogInfo(detailErrorInfo, packagePath);
                }
                // The dm zips named in appZipNames are packed into <package root>/<default package
                // name>.zip, which becomes the download.
                DevportalUtil.zipFiles(appZipNames, defaultZipPath, defaultAppPackageName);
                String downloadPath = FileUtils.cleanString(defaultZipPath + File.separator + defaultAppPackageName + ".zip");
                String filePath = FileUtils.cleanString(DevportalUtil.checkFilePath(downloadPath));
                Path downloadFilePath = Paths.get(filePath);
                File downloadFile = new File(downloadPath);
                if (downloadFile.exists()) {
                    try (InputStream input = Files.newInputStream(downloadFilePath);) {
                        // The size is read only for the log line. For example, 2560 bytes gives
                        // 2560 / 1024 = 2.5 kb.
                        byte[] b = new byte[input.available()];
                        int len = input.read(b);
                        BigDecimal zipBigDecimal = new BigDecimal(len);
                        BigDecimal kbBigDecimal = new BigDecimal(1024);
                        BigDecimal kb = zipBigDecimal.divide(kbBigDecimal);
                        logger.info("安装包zip文件大小为：" + kb.setScale(1, BigDecimal.ROUND_HALF_UP) + "kb");
                    } catch (Exception exception) {
                        AppUtils.addLog("bos_devportal_bizapp", "io", exception.getMessage());
                    }
                }
                zipInput = Files.newInputStream(downloadFilePath);
                // The upload is named "<cloud>-<app>-<yyyyMMddHHmmss>.zip" after the launching
                // app. The stream is closed in the finally block once saveAsUrl has read it.
                String zipName = defaultCloudNum + "-" + defaultAppNum;
                Date date=new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                String dateText = sdf.format(date);
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName + "-" + dateText + ".zip", zipInput, 5000);
                logger.info(url);
                // When the show parameter asks for it, the temp file's id is tied to an entity and
                // an app in the distributed cache before the url is opened.
                saveTempAttPermInfo(url);
                getView().openUrl(url);
            } catch (FileNotFoundException e) {
                getView().showErrorNotification(e.getMessage());
                return;
            } catch (IOException e) {
                getView().showErrorNotification(e.getMessage());
                return;
            }finally {
                // The finally block runs on success and on the two IO error returns. It clears the
                // selection keys and deletes the package root, and the per-package folder above it
                // is removed only when empty.
                selectAppList.forEach(selectAppId -> getPageCache().remove(SCHEMAARRAY + selectAppId));
                getPageCache().remove(SELECTTREENODES);
                getPageCache().remove(LEFTROOT);
                getPageCache().remove(DETAILERRORINFO);
                getPageCache().remove(APPIDSVALUE);
                getPageCache().remove(SELECTAPPIDS);
                getPageCache().remove(ZIP_PATH);
                try {
                    if (zipInput != null) {
                        zipInput.close();
                    }
                    String filePath = FileUtils.cleanString(defaultZipPath);
                    File zipFile = new File(filePath).getCanonicalFile();
                    if (zipFile.exists()) {
                        AppUtils.deleteKd(zipFile);
                        String appNumberStr = LOCALPATH + File.separator + defaultAppPackageName;
                        File appNumberPath = new File(appNumberStr);
                        if (appNumberPath.listFiles().length == 0) {
                            boolean deleteFlag = appNumberPath.delete();
                            logger.info(appNumberPath + "delete:" + deleteFlag);
                        }
                    }                   
                } catch(Exception ioExp) {
                    AppUtils.addLog("bos_devportal_bizapp", "io", ioExp.getMessage());
                }
            }
        }
        // 导出完成后将结果返回父页面并关闭
        getView().returnDataToParent(SUCCESS_MSG);
        // Every failure path above returns earlier, so the parent only receives the success text
        // after a finished export.
        getView().close();
    }

    /**
     * Acts only when the checkTempAttUrlPerm parameter is true, either as a Boolean or as the text
     * "true". The id query parameter of the url is then stored for 2 hours under
     * "TempFileCheckId:<id>" with the entity number and app id from the show parameter.
     */
    private void saveTempAttPermInfo(String url) {
        Object checkSign = getView().getFormShowParameter().getCustomParam("checkTempAttUrlPerm");
        if (checkSign == null) {
            return;
        }
        boolean check = false;
        if (checkSign instanceof String) {
            check = Boolean.parseBoolean((String) checkSign);
        } else {
            check = (Boolean) checkSign;
        }
        if (!check) {
            return;
        }

        String entityNum = (String) getView().getFormShowParameter().getCustomParam("attDownloadRight_entityNum");
        String appid = (String) getView().getFormShowParameter().getCustomParam("attDownloadRight_appId");
        String tempFileId = UrlUtil.getParam(url, "id");
        DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

        Map<String, Object> refEntityMap = new HashMap<>(2);
        refEntityMap.put("entityNum", entityNum);
        refEntityMap.put("appId", appid);
        // 暂存文件权限信息有效期：2小时
        redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntityMap), 2 * 60 * 60);
    }
    
    /**
     * The three confirm buttons only jump to the package info tab. The export itself runs only
     * from infoconfirm.
     */
    private void changeToConfirm() {
        Tab tab = getView().getControl(TABPANEL);
        tab.activeTab("packageinfo");
    }

    /**
     * Needs ZIP_PATH in the page cache, which confirm sets first. It creates dm under that root
     * and writes dm/<name>.zip from the root folder, turning an IO error into a RuntimeException
     * that confirm's per-app catch reports.
     */
    public void zipDMFile(String appPackageName) {
        String zipPath = getPageCache().get(ZIP_PATH);
        JSONArray files = new JSONArray();
        File file = new File(zipPath);
        if (file.exists()) {
            files.add(zipPath);
        }

        File dmFile = new File(zipPath + File.separator + "dm");
        if (!dmFile.exists()) {
            dmFile.mkdirs();
        }
        String zipFilePath = zipPath + File.separator + "dm" + File.separator + appPackageName + ".zip";
        Path dmZipPath = Paths.get(DevportalUtil.checkFilePath(zipFilePath));
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(dmZipPath));) {
            DevportalUtil.zipFile(files, out, "");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the insert SQL of one control schema to preinsdata/<schema id>.sql in the folder
     * named by SELECT_APP_PATH. An existing file is left unchanged, and an IO error becomes a
     * KDBizException that stops the current export.
     */
    public void exportCustomSchemaSql(String schemaId) {     
        String appPath = getPageCache().get(SELECT_APP_PATH);
        String insertSql = ControlSchemaServiceHelper.getInsertSql(schemaId);
        String prePath = appPath + File.separator + "preinsdata";
        String schemaFilePath = prePath + File.separator + schemaId + ".sql";
        File preFile = new File(prePath);
        if (!preFile.exists()) {
            preFile.mkdirs();
        }
        File schemaFile = new File(schemaFilePath);
        if (!schemaFile.exists()) {
            Path schemaSqlPath = Paths.get(DevportalUtil.checkFilePath(schemaFilePath));
            try(OutputStreamWriter outputStreamWriter = new OutputStreamWriter(Files.newOutputStream(schemaSqlPath), UTF8)) {
                outputStreamWriter.write(insertSql);
            }catch(IOException e) {
                throw new KDBizException(e.getMessage());
            }
        }
    }

    public void exportSource(Object objectFile) {
        String appPath = getPageCache().get(SELECT_APP_PATH);
        String fileName = "";
        List<String> dataList = Collections.emptyList();
        if (objectFile instanceof CoderuleFile) {
            fileName = ((CoderuleFile) objectFile).getFileName();
            dataList = ((CoderuleFile) objectFile).getFileContent();
        } else if (objectFile instanceof BillTypeFile) {
            fileName = ((BillTypeFile) objectFile).getFileName();
            dataList = ((BillTypeFile) objectFile).getFileContent();
        }
        String filePath = appPath + File.separator + "preinsdata" + File.separator + fileName + ".sql";
        File file = new File(filePath);
        File coderuleAboveFile = file.getParentFile();
        if (!coderuleAboveFile.exists()) {
            coderuleAboveFile.mkdirs();
        }
        if (!file.exists()) {
            try {
                // The content is written only when createNewFile reports that it made the file.
                // The stream itself is opened on the checked path.
                boolean fileCreate = file.createNewFile();
                if (fileCreate) {
                    Path sqlFilePath = Paths.get(DevportalUtil.checkFilePath(filePath));
                    try (OutputStream outputStream = Files.newOutputStream(sqlFilePath);
                        OutputStreamWriter writer = new OutputStreamWriter(outputStream, UTF8);) {
                        for (String data : dataList) {
                            writer.write(data + System.lineSeparator());
                        }
                    }
                }

            } catch (Exception ex) {
                logger.error(ex.getMessage());
                // the file is already named in app.xml, so the export stops here
                throw new KDBizException(ex.getMessage());
            }
        }  
    }
    
    /**
     * 将文本内容写入指定文件，文件已存在时先删除再重建
     * @param detailErrorInfo 要写入的文本内容
     * @param packagePath 目标文件路径
     */
    public void createLogInfo(String detailErrorInfo, String packagePath) {
        
        // Failures here are only logged, so a missing filelist.txt or errorInfo.txt does not stop
        // the export. The content is written in UTF-8 and only when the file was newly created.
        String checkPackagePath = DevportalUtil.checkFilePath(packagePath);

        checkPackagePath = FileUtils.cleanString(checkPackagePath);
        File packageFile = new File(FileUtils.cleanString(packagePath));
        OutputStream fos = null;
        try {
            if (packageFile.exists()) {
                boolean packageDelete = packageFile.delete();
                logger.info(packageFile + "delete:" + packageDelete);
            }     
            boolean packageCreate = packageFile.createNewFile();
            if (packageCreate) {
                Path packageFilePath = Paths.get(checkPackagePath);
                fos = Files.newOutputStream(packageFilePath);
                fos.write(detailErrorInfo.getBytes(UTF8));
            }
        } catch (IOException e) {
            AppUtils.addLog("bos_devportal_bizapp", "createLogInfo", e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close(); 
                } catch(Exception exception) {
                    AppUtils.addLog("bos_devportal_bizapp", "createLogInfo", exception.getMessage());
                }
            }
        }
    }
}
