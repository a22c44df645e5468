/*
 * Shows business clouds, their apps and each app's visible first- and second-level menus as a
 * tree, then hands the chosen app or menu back to the parent form. When the form's data is
 * created, renderMenuTree draws the tree and also returns a flat list of BizMenuTreeNode records.
 * That list is stored as JSON in the page cache, and every later handler reads it from there. A
 * tree click fills the entry grid with the clicked node's children. Confirm checks the focused
 * row: it rejects the root and cloud rows and refuses menus bound to a page. Otherwise it returns
 * the node's data and closes the view.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.plugin.qing.BizMenuTreeNode;
import kd.bos.devportal.service.BizAppServiceImpl;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class BizMenuTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener, HyperLinkClickListener,
        RowClickEventListener, TreeNodeQueryListener, SearchEnterListener {
    /**
     * Page-cache key for the serialized BizMenuTreeNode list; treeNodeClick and click both rebuild
     * the list from it.
     */
    public static final String NODE_CACHE = "node_cache";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String MENU_TREE = "menutreeview";
    private static final String MENU_ENTRY_ENTITY = "menuentryentity";
    /**
     * Tree id of the root node, also used as its parent id in child records and as its level;
     * getLevelName maps this level to an empty label.
     */
    private static final String ALL_MENUS = "allmenus";
    // level
    private static final String CLOUD_NODE = "cloudnode";

    /**
     * Level values stored in each node record and in the leveltype entry column; only these three
     * levels can be chosen, while CLOUD_NODE and the root's level are rejected.
     */
    private static final String APP_NODE = "appnode";
    private static final String FIRST_MENU_NODE = "firmenunode";
    private static final String SECOND_MENU_NODE = "secmenunode";

    // tree node
    private static final String KEY_NUMBER = "number";
    private static final String KEY_NAME = "name";
    private static final String KEY_TREE_ID = "treeid";
    /**
     * Suffix that turns a cloud id into its tree id, e.g. cloud id "X" becomes "X_bizcldid", so it
     * cannot clash with app or menu tree ids.
     */
    private static final String KEY_BIZCLDID = "_bizcldid";

    // return data
    private static final String CLOUD_ID = "cloudid";
    private static final String CLOUD_NUMBER = "cloudnumber";
    private static final String CLOUD_NAME = "cloudname";
    private static final String APP_ID = "appid";
    private static final String APP_NUMBER = "appnumber";
    private static final String APP_NAME = "appname";
    /**
     * Suffix for app tree ids; menu nodes use the bare menu id as their tree id.
     */
    private static final String KEY_BIZ_APPID = "_bizappid";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_LEVEL_TYPE = "leveltype";
    private static final String PAGE_NUM = "pagenum";
    private static final String MENU_ID = "menuid";
    private static final String MENU_NAME = "menuname";
    private static final String MENU_NUMBER = "menunumber";
    /**
     * Used only for second-level menus: the MENU_* keys then hold the parent first-level menu and
     * these *_2 keys hold the chosen menu itself.
     */
    private static final String MENU_ID_2 = "menuid2";
    private static final String MENU_NAME_2 = "menuname2";
    private static final String MENU_NUMBER_2 = "menunumber2";

    private static final String BTN_CONFIRM = "confirm";

    private static final Log logger = LogFactory.getLog(BizMenuTreePlugin.class);


    @Override
    public void registerListener(EventObject e) {
        // Only the confirm button, tree node clicks and entry row clicks are subscribed here.
        this.addClickListeners(new String[]{BTN_CONFIRM});
        TreeView menuTree = this.getView().getControl(MENU_TREE);
        menuTree.addTreeNodeClickListener(this);

        // The literal is the same key as MENU_ENTRY_ENTITY.
        AbstractGrid grid = this.getControl("menuentryentity");
        grid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The tree is built once per form; the grid starts with the root's children, which are the
        // cloud rows, since the root itself is never listed.
        List<BizMenuTreeNode> nodes = this.renderMenuTree();
        this.getPageCache().put(NODE_CACHE, SerializationUtils.toJsonString(nodes));
        renderEntry(nodes, ALL_MENUS);
    }

    /**
     * Replaces the grid rows with the children of treeId, found by parentTreeId in the flat list.
     * Clearing comes first, so an unknown treeId leaves the grid empty. For app and menu nodes the
     * node itself is put first so it can be picked. For example, an app with two first-level menus
     * yields three rows: the app, menu one and menu two. A second-level menu has no children and
     * yields one row, itself.
     */
    private void renderEntry(List<BizMenuTreeNode> nodes, String treeId) {
        IDataModel model = this.getModel();
        // 清空entry
        model.deleteEntryData(MENU_ENTRY_ENTITY);
        BizMenuTreeNode currentNode = nodes.stream().filter(node -> StringUtils.equals(treeId, node.getTreeId())).findFirst().orElse(null);
        if(null == currentNode) {
            return;
        }
        // 为模拟树结构，需要获取其所有子节点数据,及其自身
        List<BizMenuTreeNode> list = nodes.stream().filter(node -> StringUtils.equals(treeId, node.getParentTreeId())).collect(Collectors.toList());
        if(APP_NODE.equalsIgnoreCase(currentNode.getLevel()) || FIRST_MENU_NODE.equals(currentNode.getLevel()) || SECOND_MENU_NODE.equals(currentNode.getLevel())) {
            list.add(0, currentNode);
        }
        // Reached for the root when no cloud was loaded, or for a cloud with no apps.
        if (list.isEmpty()) {
            return;
        }
        // Rows are created in one batch and filled by index, so row i matches list item i; the
        // treeid and pagenum columns are what click and entryRowClick read back.
        model.batchCreateNewEntryRow(MENU_ENTRY_ENTITY, list.size());
        for (int i = 0; i < list.size(); i++) {
            BizMenuTreeNode node = list.get(i);
            model.setValue(KEY_LEVEL, this.getLevelName(node.getLevel()), i);
            model.setValue(KEY_LEVEL_TYPE, node.getLevel(), i);
            model.setValue(KEY_NAME, node.getName(), i);
            model.setValue("treeid", node.getTreeId(), i);
            model.setValue("pagenum", node.getPageNumber(), i);
        }
    }

    /**
     * Returns the localized display label of a level; any other value, such as the root's
     * ALL_MENUS, gives an empty string.
     */
    public String getLevelName(String level) {
        switch (level) {
            case CLOUD_NODE:
                return ResManager.loadKDString("云节点", "BizMenuTreePlugin_7", BOS_DEVPORTAL_PLUGIN);
            case APP_NODE:
                return ResManager.loadKDString("应用节点", "BizMenuTreePlugin_3", BOS_DEVPORTAL_PLUGIN);
            case FIRST_MENU_NODE:
                return ResManager.loadKDString("一级菜单节点", "BizMenuTreePlugin_0", BOS_DEVPORTAL_PLUGIN);
            case SECOND_MENU_NODE:
                return ResManager.loadKDString("二级菜单节点", "BizMenuTreePlugin_6", BOS_DEVPORTAL_PLUGIN);
            default:
                return "";
        }
    }


    /**
     * Builds two lists side by side: TreeNode objects for the tree view, and BizMenuTreeNode
     * records that also keep level, page number and the data to return. Cloud, app and menu nodes
     * are appended in depth-first order under one root.
     */
    private List<BizMenuTreeNode> renderMenuTree() {
        List<TreeNode> treeNodes = new ArrayList<>(10);
        List<BizMenuTreeNode> nodes = new ArrayList<>(10);
        String rootNodeTitle = ResManager.loadKDString("菜单树", "BizMenuTreePlugin_2", BOS_DEVPORTAL_PLUGIN);
        TreeNode rootNode = new TreeNode("", ALL_MENUS, rootNodeTitle);
        treeNodes.add(rootNode);
        // Root record with empty parent id; its level ALL_MENUS makes it unselectable.
        nodes.add(new BizMenuTreeNode(ALL_MENUS, "", ALL_MENUS, ALL_MENUS, rootNodeTitle, ALL_MENUS, "", null));
        List<String> clouds = getSysRuntimeCloud();
        // getSysRuntimeCloud returns null when no cloud is loaded; an empty list then leaves just
        // the root.
        if (clouds == null) {
            clouds = new ArrayList<>();
        }
        BizAppServiceImpl bizAppService = new BizAppServiceImpl();

        for (String cloud : clouds) {
            // Each entry is the JSON text built by getSysRuntimeCloud, holding "cloudinfo" and an
            // "appsinfo" array.
            JSONObject appAndCloudInfo = JSONObject.parseObject(cloud);
            JSONObject cloudInfo = appAndCloudInfo.getJSONObject("cloudinfo");
            String bizCloudId = cloudInfo.getString("id");
            String bizCloudName = cloudInfo.getString("name");
            String bizCloudNumber = cloudInfo.getString("number");
            String cloudTreeId = bizCloudId + KEY_BIZCLDID;
            TreeNode cloudNode = new TreeNode(ALL_MENUS, cloudTreeId, bizCloudName);
            treeNodes.add(cloudNode);
            nodes.add(new BizMenuTreeNode(cloudTreeId, ALL_MENUS, bizCloudId, bizCloudNumber, bizCloudName, CLOUD_NODE, "", null));
            List<String> appIds = bizAppService.getAllBizAppIdsByCloudID(bizCloudId);
            List<AppMetadata> appMetas = new ArrayList<>(appIds.size());
            // A metadata load that throws is logged and kept as null. That app still gets a node
            // below but no menus.
            for (int i = 0; i < appIds.size(); i++) {
                String appId = appIds.get(i);
                AppMetadata metadata = null;
                try {
                    metadata = BizAppServiceHelp.getAppMetaByID(appId);
                } catch (Exception e) {
                    logger.info(String.valueOf(e));
                }
                appMetas.add(metadata);
            }
            // 将APPMETA放入Map.
            Map<String, AppMetadata> metaMap = new HashMap<>();
            for (AppMetadata appMeta : appMetas) {
                if (appMeta != null) {
                    metaMap.put(appMeta.getId(), appMeta);
                }
            }

            // App nodes come from appsinfo, not from appIds, so an app listed here without loaded
            // metadata shows with no menus.
            JSONArray appInfos = appAndCloudInfo.getJSONArray("appsinfo");
            //从应用数组里，取出一个应用，取菜单后加入菜单。

            for (int i = 0; i < appInfos.size(); i++) {
                // 应用信息
                JSONObject appInfo = JSONObject.parseObject(appInfos.getString(i));
                String bizAppId = appInfo.getString("id");
                String bizAppNumber = appInfo.getString("number");
                String bizAppName = appInfo.getString("name");

                String appTreeId = bizAppId + KEY_BIZ_APPID;
                TreeNode appNode = new TreeNode(cloudTreeId, appTreeId, bizAppName);
                treeNodes.add(appNode);
                // Data handed to the parent when an app is chosen: level plus cloud and app id,
                // number and name.
                Map<String, Object> appReturnData = new HashMap<>();
                appReturnData.put(KEY_LEVEL, APP_NODE);
                appReturnData.put(CLOUD_ID, bizCloudId);
                appReturnData.put(CLOUD_NUMBER, bizCloudNumber);
                appReturnData.put(CLOUD_NAME, bizCloudName);
                appReturnData.put(APP_ID, bizAppId);
                appReturnData.put(APP_NUMBER, bizAppNumber);
                appReturnData.put(APP_NAME, bizAppName);
                nodes.add(new BizMenuTreeNode(appTreeId, cloudTreeId, bizAppId, bizAppNumber, bizAppName, APP_NODE, "", appReturnData));
                AppMetadata appMeta = metaMap.get(bizAppId);
                if (appMeta != null) //应用的appMeta元数据不为空，才能调得到应用中的菜单
                {

                    List<AppMenuElement> menus = appMeta.getAppMenus(); //当前应用的所有菜单
                    // Menu info from AppMetadataCache supplies the parent ids, which are written
                    // onto the menu elements before the level passes below.
                    List<AppMenuInfo> menuInfos = AppMetadataCache.getAppMenusInfoByAppId(bizAppId);

                    //构造一个只含有父子关系的菜单列表
                    Map<String, AppMenuInfo> menuInfoMap = new HashMap<>(16);
                    for (AppMenuInfo menuInfo : menuInfos) {
                        menuInfoMap.put(menuInfo.getId(), menuInfo);
                    }

                    //构造菜单列表，并且加入菜单的父子关系
                    for (AppMenuElement menu : menus) {
                        if (menuInfoMap.get(menu.getId()) != null) {
                            menu.setParentId(menuInfoMap.get(menu.getId()).getParentId());
                        }
                    }

                    //先遍历一遍，找出所有的一级菜单
                    Set<String> firstLevelMenuIds = new HashSet<>(16);  //该队列中存储所有的一级菜单的菜单ID
                    // A menu is first-level when it is visible ("true" or "1", any case) and its
                    // parent is blank or the app id. Because && binds tighter than ||, any hidden
                    // menu is skipped, and so is any visible menu whose parent is another menu.
                    for (AppMenuElement menu : menus) {
                        //过滤掉非展示的，和所有子菜单
                        //一级菜单的父菜单是应用，那么对应的parentId应为空，或者是当前的应用
                        if (!"true".equalsIgnoreCase(menu.getVisible()) && !"1".equalsIgnoreCase(menu.getVisible()) ||
                                !(StringUtils.isBlank(menu.getParentId()) || StringUtils.equals(menu.getParentId(), bizAppId))) {
                            continue;
                        }
                        String menuId = menu.getId();
                        String menuNumber = menu.getNumber();
                        firstLevelMenuIds.add(menuId);
                        String menuName = menu.getName() == null ? null : menu.getName().getLocaleValue();
                        // Fallback label when the menu has no name or no value for the current
                        // locale.
                        String unknownName = ResManager.loadKDString("无名菜单", "BizMenuTreePlugin_8", BOS_DEVPORTAL_PLUGIN);
                        menuName = menuName == null ? unknownName : menuName;
                        Map<String, Object> returnData = new HashMap<>();
                        returnData.put(KEY_LEVEL, FIRST_MENU_NODE);
                        returnData.put(CLOUD_ID, bizCloudId);
                        returnData.put(CLOUD_NUMBER, bizCloudNumber);
                        returnData.put(CLOUD_NAME, bizCloudName);
                        returnData.put(APP_ID, bizAppId);
                        returnData.put(APP_NUMBER, bizAppNumber);
                        returnData.put(APP_NAME, bizAppName);
                        returnData.put(MENU_ID, menuId);
                        returnData.put(MENU_NUMBER, menuNumber);
                        returnData.put(MENU_NAME, menuName);
                        // Only first-level TreeNodes carry the return data; the tree parent is the
                        // app's tree id.
                        TreeNode firstMenuNode = new TreeNode(appTreeId, menuId, menuName);
                        firstMenuNode.setData(returnData);
                        treeNodes.add(firstMenuNode);
                        // The form number is stored as the page number; when it is non-blank the
                        // menu counts as bound to a page and confirm refuses it.
                        nodes.add(new BizMenuTreeNode(menuId, appTreeId, menuId, menuNumber, menuName, FIRST_MENU_NODE, menu.getFormNumber(), returnData));
                    }

                    //再次遍历一遍，找出所有的二级菜单，并且二级菜单的父菜单必须在一级菜单Id队列中
                    Map<String, AppMenuElement> menuMap = appMeta.getMapMenus();
                    for (AppMenuElement menu : menus) {
                        //过滤掉非展示的菜单，且父菜单必须在一级菜单ID的队列中
                        if (!"true".equalsIgnoreCase(menu.getVisible()) && !"1".equalsIgnoreCase(menu.getVisible()) ||
                                StringUtils.isBlank(menu.getParentId()) || !firstLevelMenuIds.contains(menu.getParentId())) {
                            continue;
                        }
                        String menuId = menu.getId();
                        String menuNumber = menu.getNumber();
                        String parentId = menu.getParentId();
                        // Parent number and name default to "" when getMapMenus lacks the parent;
                        // a parent with no name yields a null name, without the fallback label.
                        AppMenuElement parentMenu = menuMap.get(parentId);
                        String parentNumber = "";
                        String parentName = "";
                        if (null != parentMenu) {
                            parentNumber = parentMenu.getNumber();
                            parentName = parentMenu.getName() == null ? null : parentMenu.getName().getLocaleValue();
                        }

                        String menuName = menu.getName() == null ? null : menu.getName().getLocaleValue();
                        String unknownName = ResManager.loadKDString("无名菜单", "BizMenuTreePlugin_8", BOS_DEVPORTAL_PLUGIN);
                        menuName = menuName == null ? unknownName : menuName;

                        Map<String, Object> returnData = new HashMap<>();
                        returnData.put(KEY_LEVEL, SECOND_MENU_NODE);
                        returnData.put(CLOUD_ID, bizCloudId);
                        returnData.put(CLOUD_NUMBER, bizCloudNumber);
                        returnData.put(CLOUD_NAME, bizCloudName);
                        returnData.put(APP_ID, bizAppId);
                        returnData.put(APP_NUMBER, bizAppNumber);
                        returnData.put(APP_NAME, bizAppName);
                        // MENU_ID keys describe the parent menu, and the *_2 keys describe this
                        // menu.
                        returnData.put(MENU_ID, parentId);
                        returnData.put(MENU_NUMBER, parentNumber);
                        returnData.put(MENU_NAME, parentName);
                        returnData.put(MENU_ID_2, menuId);
                        returnData.put(MENU_NUMBER_2, menuNumber);
                        returnData.put(MENU_NAME_2, menuName);
                        // The parent menu id equals the first-level node's tree id, which nests
                        // this node under it.
                        TreeNode menuNode = new TreeNode(parentId, menuId, menuName);
                        treeNodes.add(menuNode);
                        nodes.add(new BizMenuTreeNode(menuId, parentId, menuId, menuNumber, menuName, SECOND_MENU_NODE, menu.getFormNumber(), returnData));
                    }
                } //if(appMeta != null)
            }//appInfos循环

        }//clouds循环
        // All nodes are added in one call after the loops, then the root is focused and shown.
        TreeView menuTree = this.getView().getControl(MENU_TREE);
        menuTree.addNodes(treeNodes);
        // 聚焦到根节点
        menuTree.focusNode(rootNode);
        menuTree.showNode(ALL_MENUS);
        return nodes;
    }


    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The node list is rebuilt from the page cache on each click, and the grid is refilled
        // with that node's children.
        String nodeId = evt.getNodeId().toString();
        String nodeCache = this.getPageCache().get(NODE_CACHE);
        List<BizMenuTreeNode> nodes = SerializationUtils.fromJsonStringToList(nodeCache, BizMenuTreeNode.class);
        renderEntry(nodes, nodeId);
        AbstractGrid grid = this.getView().getControl(MENU_ENTRY_ENTITY);
        // Resets the grid's entry state after its rows were replaced, so the previous focus row is
        // not applied to the new rows.
        grid.clearEntryState();
    }

    @Override
    public void click(EventObject evt) {
        // Clicks other than the confirm button are ignored.
        String key = ((Control) evt.getSource()).getKey();
        if (!BTN_CONFIRM.equalsIgnoreCase(key)) {
            return;
        }
        AbstractGrid grid = this.getView().getControl(MENU_ENTRY_ENTITY);
        // -1 means no grid row has focus.
        int row = grid.getEntryState().getFocusRow();
        if (-1 == row) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行。", "BizMenuTreePlugin_5", BOS_DEVPORTAL_PLUGIN), 2000);
            return;
        }
        // The row's treeid column finds the record in the cached list; no match gets the same
        // prompt as no selection.
        String treeId = (String) this.getModel().getValue(KEY_TREE_ID, row);
        String nodeCache = this.getPageCache().get(NODE_CACHE);
        List<BizMenuTreeNode> nodes = SerializationUtils.fromJsonStringToList(nodeCache, BizMenuTreeNode.class);
        BizMenuTreeNode currentNode = nodes.stream().filter(node -> StringUtils.equals(node.getTreeId(), treeId)).findFirst().orElse(null);
        if(null == currentNode) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行。", "BizMenuTreePlugin_5", BOS_DEVPORTAL_PLUGIN), 2000);
            return;
        }
        String level = currentNode.getLevel();
        // Root and cloud rows are rejected.
        if(!APP_NODE.equalsIgnoreCase(level) && !FIRST_MENU_NODE.equalsIgnoreCase(level) && !SECOND_MENU_NODE.equalsIgnoreCase(level)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择应用或菜单节点。",
                    "BizMenuTreePlugin_9", BOS_DEVPORTAL_PLUGIN),2000);
            return;
        }
        // An app is returned without the page-binding check.
        if(APP_NODE.equalsIgnoreCase(level)) {
            this.getView().returnDataToParent(currentNode.getReturnData());
            this.getView().close();
            return;
        }
        // A menu with a bound form is refused; this notice uses the default duration, unlike the
        // others.
        String pageNumber = currentNode.getPageNumber();
        if (StringUtils.isNotBlank(pageNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先解绑菜单绑定的页面后再发布轻分析菜单。", "BizMenuTreePlugin_1", BOS_DEVPORTAL_PLUGIN));
            return;
        }

        // An unbound first- or second-level menu returns its data map, and the view closes.
        this.getView().returnDataToParent(currentNode.getReturnData());
        this.getView().close();


    }

    /**
     * Empty handlers; registerListener does not subscribe to search, hyperlink or tree-query
     * events.
     */
    public void search(SearchEnterEvent event) {
    }


    public void hyperLinkClick(HyperLinkClickEvent event) {

    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent event) {

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Runs the same checks as confirm on the clicked row, but only shows notices and never
        // returns data. It reads the leveltype and pagenum columns rather than the page cache.
        int row = evt.getRow();
        if (-1 == row) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行。", "BizMenuTreePlugin_5", BOS_DEVPORTAL_PLUGIN), 2000);
            return;
        }
        String level = (String) this.getModel().getValue(KEY_LEVEL_TYPE, row);
        if(!APP_NODE.equalsIgnoreCase(level) && !FIRST_MENU_NODE.equalsIgnoreCase(level) && !SECOND_MENU_NODE.equalsIgnoreCase(level)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择应用或菜单节点。",
                    "BizMenuTreePlugin_9", BOS_DEVPORTAL_PLUGIN),2000);
            return;
        }
        // App rows skip the page-binding check, matching confirm.
        if(APP_NODE.equalsIgnoreCase(level)) {
            // 应用节点不校验绑定页面
            return;
        }
        String pageNum = (String) this.getModel().getValue(PAGE_NUM, row);
        if (StringUtils.isNotBlank(pageNum)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先解绑菜单绑定的页面后再发布轻分析菜单。", "BizMenuTreePlugin_1", BOS_DEVPORTAL_PLUGIN));
            return;
        }
    }

    /**
     * Loads clouds from cache ordered by sequence and returns null when there are none. Each cloud
     * whose runtime app info is non-empty becomes one JSON string with "cloudinfo" (id, number,
     * name, sequence) and "appsinfo". A cloud that throws is logged and skipped, so the others
     * still load.
     */
    private List<String> getSysRuntimeCloud() {
        String selectFields = "id, sequence, number, name";
        List<String> info = new ArrayList<String>();
        Map<Object, DynamicObject> cloudMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizcloud", selectFields, null, "sequence");
        if (cloudMap == null || cloudMap.size() == 0)
            return null;
        // One object is reused for every cloud; toJSONString captures its contents before the next
        // pass overwrites them.
        JSONObject cloudValue = new JSONObject();
        for (DynamicObject cloud : cloudMap.values()) {
            try {
                String cloudId = cloud.getString("id");
                List<String> appsInfo = BizAppServiceHelp.getRuntimeMainConsoleInfoByCloudId(cloudId);
                JSONObject cloudInfo = new JSONObject();
                if (appsInfo != null && appsInfo.size() > 0) {
                    // The sequence is narrowed to a short before it is stored.
                    Short sequence = (short) cloud.getInt("sequence");
                    cloudInfo.put("id", cloudId);
                    cloudInfo.put("number", cloud.getString("number"));
                    cloudInfo.put("name", cloud.getLocaleString("name").getLocaleValue());
                    cloudInfo.put("sequence", sequence);
                    cloudValue.put("cloudinfo", cloudInfo);
                    cloudValue.put("appsinfo", appsInfo);
                    info.add(cloudValue.toJSONString());
                    // Cleared only after serialization; clearing earlier would write an empty
                    // cloudinfo.
                    cloudInfo.clear();
                }
            } catch (Exception e) {
                logger.info(String.valueOf(e));
            }
        }
        return info;
    }

}
