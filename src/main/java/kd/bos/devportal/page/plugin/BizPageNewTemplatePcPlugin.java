/*
 * Runs a two-step wizard in which a developer picks a page template from one of two trees and then
 * creates a new page from it in a given business app. The form's custom parameters (pagetype,
 * modeltype, bizappid, bizunitid, showBlankPage) decide which templates are queried and how the
 * page is built. renderTplTree loads templates through loadTemplate and places them under a hidden
 * root. It caches that root as JSON under "root" and previews the first node; nodeClick and
 * getModelTypeOfFocusNode later read that cache back. nextStep moves to the second step and
 * remembers the chosen node, and finish checks the entered name and number before asking
 * DevportalUtil to build or copy the page.
 */
package kd.bos.devportal.page.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * Handles its own four buttons, node clicks on both template trees and tab switches on treetab;
 * all of these listeners are attached in registerListener.
 */
public class BizPageNewTemplatePcPlugin extends AbstractFormPlugin implements ClickListener, TreeNodeClickListener, TabSelectListener {
    private static final String BTN_LAST1 = "btnlast1";
    private static final String BTN_LAST2 = "btnlast2";
    private static final String BTN_NEXT = "btnnext";
    private static final String BTNOK = "btnok";
    private static final String TPLTREE = "tpltree";
    private static final String BIZTPLTREE = "biztpltree";
    private static final String TREETAB = "treetab";
    /**
     * These are the two tab keys of treetab. Wherever the current tab is checked, tpltab selects
     * tpltree, and any other tab, including biztpltab, falls back to biztpltree.
     */
    private static final String TPLTAB = "tpltab", BIZTPLTAB = "biztpltab";
    private static final String NUMBER = "number";
    private static final String PAGETYPE = "pagetype";
    private static final String MOBILE = "mobile";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String BIZAPPID = "bizappid";
    /**
     * The SQL text uses only positional ? marks, so these parameter names are labels; what binds a
     * value to a mark is its place in the parameter list.
     */
    private static final String KEY_FLOCALEID = ":FLOCALEID";
    /**
     * Template names are read only from the zh_CN rows of t_meta_entitydesign_l, whatever the
     * user's language.
     */
    private static final String ZH_CN = "zh_CN";
    private static final String KEY_FISTEMPLATE = ":FISTEMPLATE";
    private static final String MODELTYPE = "modeltype";
    private static final String KEY_SHOWBLANKPAGE = "showBlankPage";
    /**
     * Template number that the built-in query for non-card model types drops from its results.
     */
    private static final String KEY_BOS_FLEXTPL = "bos_flextpl";

    /**
     * Each instance of this form has its own maps, filled in the user's language on every
     * registerListener.
     */
    private Map<String, String> templateDesMap = new HashMap<>(20);
    /**
     * Keys are a template number plus "_large" (preview in step one) or "_small" (thumbnail in
     * step two). Only bos_billtpl and bos_billorgtpl have entries, so every other template shows
     * the placeholder images.
     */
    private Map<String, String> templateImageMap = new HashMap<>(20);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册事件监听器
        this.addClickListeners(BTN_LAST1, BTN_LAST2, BTN_NEXT, BTNOK);
        // Both trees share one handler. nodeClick resolves the clicked id against the cached root
        // of the last render rather than against the event source.
        TreeView tpltree = ((TreeView) this.getView().getControl(TPLTREE));
        tpltree.addTreeNodeClickListener(this);
        TreeView biztpltree = ((TreeView) this.getView().getControl(BIZTPLTREE));
        biztpltree.addTreeNodeClickListener(this);
        // Switching tabs re-renders the template list, so tpltab and biztpltab each show their own
        // query results.
        Tab tab = ((Tab) this.getControl(TREETAB));
        tab.addTabSelectListener(this);

        //构建模板说明
        this.loadTemplateDescription();
        // Each map put overwrites by key, so calling this on every registerListener keeps one
        // entry per key instead of growing the maps.
        this.loadTemplateImage();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills the maps if they are still empty before the first tree render, so descriptions
        // and images are available to nodeClick.
        if (templateDesMap.size() == 0) {
            this.loadTemplateDescription();
            this.loadTemplateImage();
        }
        // The first render happens before any tab has been chosen; loadTemplate then activates
        // tpltab, so the built-in list is shown first.
        this.renderTplTree();
    }


    @Override
    public void tabSelected(TabSelectEvent e) {
        // Only the two template tabs trigger a re-render. Each render queries the current tab's
        // templates again and resets the preview to that list's first node.
        if (TPLTAB.equals(e.getTabKey()) || BIZTPLTAB.equals(e.getTabKey())) {
            renderTplTree();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        nodeClick(nodeId);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        if (NUMBER.equals(property)) {
            // Only the first entry of the change set is read.
            String number = (String) e.getChangeSet()[0].getNewValue();
            // The typed number is normalized by DevportalUtil.autoIsvNumber and written back to
            // the same field.
            number = DevportalUtil.autoIsvNumber(number);
            //设置编码字段值
            this.getModel().beginInit();
            this.getModel().setValue(NUMBER, number);
            this.getModel().endInit();
        }
    }

    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        // The key is lowercased so that it matches the lowercase button constants; a key matching
        // none of the four is ignored.
        String key = c.getKey().toLowerCase();
        switch (key) {
            case BTN_LAST1:
                this.lastStep1();
                break;
            case BTN_LAST2:
                this.lastStep2();
                break;
            case BTN_NEXT:
                this.nextStep();
                break;
            case BTNOK:
                this.finish();
                break;
        }
    }

    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Drops the serialized tree that renderTplTree stored in the page cache.
        this.getPageCache().remove("root");
    }


    private void nodeClick(Object nodeId) {
        // The pagetype parameter must be present, because toString is called on it directly.
        Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
        String pageType = configInfo.get(PAGETYPE).toString();
        // The cached root comes from the most recent renderTplTree, which writes it before it
        // makes its own nodeClick call.
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get("root"), TreeNode.class);

        if (nodeId != null) {
            // Finds the clicked node in the cached tree; its id becomes the template number for
            // every node except blankPage.
            TreeNode treeNode = root.getTreeNode(nodeId.toString(), 3);
            // pc and mobile fill separate field sets (tempnumpc or tempnummob). Any other pagetype
            // leaves them untouched, but the description and image below are still set.
            if ("pc".equals(pageType)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"pcinfo"});
                // A blank page has no template number, so the field is cleared and hidden together
                // with its label.
                if ("blankPage".equals(nodeId)) {
                    this.getModel().setValue("tempnumpc", "");
                    this.getView().setVisible(Boolean.FALSE, new String[]{"labelap", "tempnumpc"});
                } else {
                    this.getModel().setValue("tempnumpc", treeNode.getId());
                    this.getView().setVisible(Boolean.TRUE, new String[]{"labelap", "tempnumpc"});
                }
            } else if (MOBILE.equals(pageType)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"mobinfo"});
                if ("blankPage".equals(nodeId)) {
                    this.getModel().setValue("tempnummob", "");
                    this.getView().setVisible(Boolean.FALSE, new String[]{"labelap1", "tempnummob"});
                } else {
                    this.getModel().setValue("tempnummob", treeNode.getId());
                    this.getView().setVisible(Boolean.TRUE, new String[]{"labelap1", "tempnummob"});
                }
            }
        }
        // The description key is normally the node id. blankPage exists under several model types,
        // so its key is prefixed; for example, a blank node under BillFormModel gives
        // "BillFormModel_blankPage".
        String templateKey = (String) nodeId;
        if (nodeId != null && "blankPage".equals(nodeId)) {
            // The model type comes from the tree's focused node. renderTplTree focuses the first
            // node before calling here, so that lookup finds the node being previewed.
            String modelType = getModelTypeOfFocusNode();
            templateKey = modelType + "_" + nodeId;
        }

        // With a null nodeId the key is null, HashMap.get returns null, and the generic text below
        // is used.
        String templateDescription = templateDesMap.get(templateKey);
        if (StringUtils.isNotBlank(templateDescription)) {
            if (MOBILE.equals(pageType)) {
                this.getModel().setValue("textareafield1", templateDescription);
            } else {
                this.getModel().setValue("textareafield", templateDescription);
            }
        } else {
            // The fallback text goes to the description field that matches the page type, just as
            // the found text does.
            if (MOBILE.equals(pageType)) {
                this.getModel().setValue("textareafield1", ResManager.loadKDString("说明文案，模板内容说明", "BizPageNewTemplatePcPlugin_31", BOS_DEVPORTAL_PLUGIN));
            } else {
                this.getModel().setValue("textareafield", ResManager.loadKDString("说明文案，模板内容说明", "BizPageNewTemplatePcPlugin_31", BOS_DEVPORTAL_PLUGIN));
            }
        }

        // For example, node "bos_billtpl" gives "bos_billtpl_large", which is in the map; any
        // number without an entry, and a null nodeId ("null_large"), gets the 500x280 placeholder.
        String imageKey = nodeId + "_large";
        String imageUrl = templateImageMap.get(imageKey);
        IImage imageap3 = (IImage) this.getControl("imageap3");
        if (StringUtils.isNotBlank(imageUrl)) {
            imageap3.setUrl(imageUrl);
        } else {
            imageap3.setUrl("/images/pc/emotion/no_template_500_280.png");
        }

    }


    private void lastStep1() {
        // Going back from step one simply closes the wizard.
        this.getView().close();
    }

    private void lastStep2() {
        // Reverses nextStep: hides the step-two controls (btnok, btnlast2, info) and shows the
        // step-one controls again (btnlast1, btnnext, the tree panel).
        this.getView().setVisible(Boolean.FALSE, new String[]{BTNOK});
        this.getView().setVisible(Boolean.FALSE, new String[]{BTN_LAST2});
        this.getView().setVisible(Boolean.FALSE, new String[]{"info"});
        this.getView().setVisible(Boolean.TRUE, new String[]{BTN_LAST1});
        this.getView().setVisible(Boolean.TRUE, new String[]{BTN_NEXT});
        this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap10"});
    }

    private void nextStep() {
        Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
        String pageType = configInfo.get(PAGETYPE).toString();
        Tab treeTab = (Tab) this.getControl(TREETAB);
        String currentTabKey = treeTab.getCurrentTab();
        // The node chosen is the one focused in the tree of the current tab, not the node last
        // clicked in another tab.
        TreeView tree = null;
        if (TPLTAB.equals(currentTabKey)) {
            tree = ((TreeView) this.getView().getControl(TPLTREE));
        } else {
            tree = ((TreeView) this.getView().getControl(BIZTPLTREE));
        }
        Map<String, Object> focusNodeInfo = tree.getTreeState().getFocusNode();
        // Without a focused node the wizard stays on step one and nothing is cached.
        if (focusNodeInfo == null || focusNodeInfo.isEmpty()) {
            return;
        }
        String id = (String) focusNodeInfo.get("id");
        // finish reads this id back to decide whether the blank-page path applies, so step two
        // must have been reached before finishing.
        this.getPageCache().put("treeNodeId", id);
        String name = focusNodeInfo.get("text").toString();
        this.getModel().setValue("title1", name);

        // Step two uses the small thumbnail, e.g. "bos_billorgtpl_small"; templates without one
        // get the 320x180 placeholder.
        String imageKey = id + "_small";
        String imageUrl = templateImageMap.get(imageKey);
        IImage imageap23 = (IImage) this.getControl("imageap23");
        if (StringUtils.isNotBlank(imageUrl)) {
            imageap23.setUrl(imageUrl);
        } else {
            imageap23.setUrl("/images/pc/emotion/no_template_320_180.png");
        }
        // Switches the view to step two; btnok only becomes visible here, so finish can only be
        // reached through this method.
        this.getView().setVisible(Boolean.FALSE, new String[]{BTN_LAST1});
        this.getView().setVisible(Boolean.FALSE, new String[]{BTN_NEXT});
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap10"});
        this.getView().setVisible(Boolean.TRUE, new String[]{BTN_LAST2});
        this.getView().setVisible(Boolean.TRUE, new String[]{"info"});
        this.getView().setVisible(Boolean.TRUE, new String[]{BTNOK});

        if (MOBILE.equals(pageType)) {
            // A blank mobile page leaves the create-mode radios hidden; any other mobile template
            // shows them so the user can choose how the page is created.
            if (id != null && "blankPage".equals(id)) {
                return;
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"copyradio", "inheriaradio"});
            }
        }
    }

    private void renderTplTree() {
        // The no-data hint is hidden first and shown again only when the query returns nothing.
        this.getView().setVisible(Boolean.FALSE, new String[]{"nodata"});
        Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
        String modelType = configInfo.get(MODELTYPE).toString();
        String pageType = configInfo.get(PAGETYPE).toString();
        if (MOBILE.equals(pageType)) {
            // On mobile the create mode starts as "2", which finish sends down the copyMobleForm
            // path.
            this.getModel().setValue("radiogroupfield", "2");
        }
        // The root has an empty parent id and uses modelType as its own id; every template node is
        // added as its child.
        TreeNode root = new TreeNode("", modelType, ResManager.loadKDString("隐藏的根节点", "BizPageNewTemplatePcPlugin_0", BOS_DEVPORTAL_PLUGIN));
        root.setIsOpened(true);
        //获取内置模板数据
        JSONArray templateArray = this.loadTemplate(modelType);
        if (templateArray.size() > 0) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap14"});
            this.getView().setEnable(Boolean.TRUE, new String[]{"btnnext"});
            for (int i = 0; i < templateArray.size(); i++) {
                JSONObject template = templateArray.getJSONObject(i);
                TreeNode node = new TreeNode(root.getId(), template.getString(NUMBER), template.getString("name"));
                // The template's model type is stored as the node's long number.
                // getModelTypeOfFocusNode reads it back later, which carries the type through the
                // cached tree into nodeClick and finish.
                node.setLongNumber(template.getString(MODELTYPE));
                root.addChild(node);
            }
            Tab treeTab = (Tab) this.getControl(TREETAB);
            String currentTabKey = treeTab.getCurrentTab();
            TreeView tree = null;
            if (TPLTAB.equals(currentTabKey)) {
                tree = ((TreeView) this.getView().getControl(TPLTREE));
            } else {
                tree = ((TreeView) this.getView().getControl(BIZTPLTREE));
            }
            // The nodes are added only to the tree of the tab that is currently shown.
            tree.addNode(root);

            // The list is not empty in this branch, so index 0 always exists.
            TreeNode firstnode = root.getChildren().get(0);
            tree.focusNode(firstnode);
            // The cache must be written before nodeClick, because nodeClick deserializes "root"
            // from it and would otherwise read the previous tab's tree or nothing.
            this.getPageCache().put("root", SerializationUtils.toJsonString(root));
            //处理树节点单击
            nodeClick(firstnode.getId());

        } else {
            // With no templates, the no-data hint is shown, both info panels are hidden and
            // btnnext is disabled, so nextStep cannot run on an empty tree.
            this.getView().setVisible(Boolean.TRUE, new String[]{"nodata"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"pcinfo"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"mobinfo"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"btnnext"});
        }


    }


    /**
     * 获取内置模板
     */
    private JSONArray loadTemplate(String modelType) {
        Tab treeTab = (Tab) this.getControl(TREETAB);
        String currentTab = treeTab.getCurrentTab();
        // On first render no tab is selected yet, so the built-in tab is activated and listed.
        if (currentTab == null) {
            treeTab.activeTab(TPLTAB);
            currentTab = TPLTAB;
        }
        // Filled by the branches below. The result-set handlers add rows straight to this array
        // and return null, so the array itself is the result: query rows in fnumber order, then
        // the optional blank page last.
        JSONArray templateArray = new JSONArray();
        if ("WidgetFormModel".equals(modelType)) {
            if (TPLTAB.equals(currentTab)) {
                //Widget页面类型使用单独的卡片模板
                JSONObject template = new JSONObject();
                // The card template is a fixed entry built in code, with no database lookup.
                template.put(NUMBER, "bos_card_template_new");
                template.put("name", ResManager.loadKDString("卡片模板", "BizPageNewTemplatePcPlugin_1", BOS_DEVPORTAL_PLUGIN));
                template.put(MODELTYPE, modelType);
                templateArray.add(template);
            } else if (BIZTPLTAB.equals(currentTab)) {
                Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
                // bizappid must be present; its app metadata supplies the cloud whose apps are
                // searched.
                String bizAppId = configInfo.get(BIZAPPID).toString();
                AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
                List<SqlParameter> paramList = new ArrayList<>();
                //获取该云的所有应用
                String bizCloudId = appMetadata.getBizCloudID();
                // Every app of the cloud except the current one is added first, and the current
                // app is appended once after the loop. For example, cloud apps A, B, C with
                // current app B give A, C, B.
                JSONArray bizAppObjects = DevportalUtil.getAppsInCloud(bizCloudId);
                if (bizAppObjects.size() > 0) {
                    for (int i = 0; i < bizAppObjects.size(); i++) {
                        JSONObject appInfo = (JSONObject) bizAppObjects.get(i);
                        String appId = (String) appInfo.get("id");
                        if (!bizAppId.equals(appId)) {
                            paramList.add(new SqlParameter(":FBIZAPPID", Types.VARCHAR, appId));
                        }
                    }
                }
                paramList.add(new SqlParameter(":FBIZAPPID", Types.VARCHAR, bizAppId));
                // Counted before any other parameter is added, so the count equals the number of
                // app ids; three ids give "?,?,?".
                String appIdPlaceholders = buildPlaceholders(paramList.size());
                // Values are bound in list order: the app ids, then the inherit-path pattern, the
                // locale, the is-template flag and the type. This matches the order of the ? marks
                // in the SQL below.
                paramList.add(new SqlParameter(":FINHERITPATH", Types.VARCHAR, "%/910EZ6ZX680%"));
                paramList.add(new SqlParameter(KEY_FLOCALEID, Types.VARCHAR, ZH_CN));
                paramList.add(new SqlParameter(KEY_FISTEMPLATE, Types.CHAR, "1"));
                paramList.add(new SqlParameter(":ftype", Types.CHAR, "2"));
                SqlParameter[] params = paramList.toArray(new SqlParameter[0]);

                // String.format inserts only ? marks into the IN list, and every value is still
                // passed as a bound parameter.
                String selectSql = String.format("select a.fnumber,b.fname, c.fisinherit from t_meta_entitydesign a, t_meta_entitydesign_l b,t_meta_formdesign c where a.fbizappid in (%s) and a.finheritpath like ? and b.flocaleid=? and a.fistemplate=? and a.ftype!=? and a.fnumber=b.fnumber and a.fnumber = c.fnumber order by a.fnumber asc", appIdPlaceholders);

                DB.query(DBRoute.meta, selectSql, params, new ResultSetHandler<JSONArray>() {
                    public JSONArray handle(ResultSet rs) throws KDException {
                        try {
                            while (rs.next()) {
                                // The flag is read by column label; rows whose form design is not
                                // marked as inherit are skipped.
                                boolean isInherit = rs.getBoolean("fisInherit");
                                if (!isInherit) {
                                    continue;
                                }
                                JSONObject template = new JSONObject();
                                template.put(NUMBER, rs.getString(1));
                                template.put("name", rs.getString(2));
                                // This query selects no model type column, so each row is stamped
                                // with the requested modelType.
                                template.put(MODELTYPE, modelType);
                                templateArray.add(template);
                            }
                        } catch (SQLException e) {
                            // SQL failures are rethrown as KDException with BosErrorCode.sQL and
                            // the driver's message.
                            throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("error:%s", e.getMessage())});
                        }
                        // The return value is not used; the rows are already in templateArray.
                        return null;
                    }
                });
            }

        } else {
            if (TPLTAB.equals(currentTab)) {
                List<SqlParameter> paramList = new ArrayList<>();
                //查询以该应用为主应用的所有应用
                QFilter filter = new QFilter("masterId", "=", "0a1f79d7000024ac");
                Map<Object, DynamicObject> appMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id", new QFilter[]{filter});
                for (Object id : appMap.keySet()) {
                    // The loaded map is keyed by app id, and each key is cast to String to bind
                    // it.
                    paramList.add(new SqlParameter(":FBIZAPPID", Types.VARCHAR, (String) id));
                }
                paramList.add(new SqlParameter(":FBIZAPPID", Types.VARCHAR, "0a1f79d7000024ac"));
                String appIdPlaceholders = buildPlaceholders(paramList.size());
                paramList.add(new SqlParameter(KEY_FISTEMPLATE, Types.CHAR, "1"));
                // The pattern has % on both sides, so it matches any model type containing the
                // requested text; "BillFormModel" also matches "LogBillFormModel", which the extra
                // condition below removes for bill models.
                paramList.add(new SqlParameter(":FMODELTYPE", Types.VARCHAR, "%" + modelType + "%"));
                paramList.add(new SqlParameter(KEY_FLOCALEID, Types.VARCHAR, ZH_CN));
                SqlParameter[] params = paramList.toArray(new SqlParameter[0]);
                StringBuilder sqlBuilder = new StringBuilder();
                sqlBuilder.append("select a.fnumber,");
                sqlBuilder.append("b.fname,");
                sqlBuilder.append("a.fmodeltype from t_meta_entitydesign a,");
                sqlBuilder.append("t_meta_entitydesign_l b");
                // Here the type filter is written as a literal in the SQL, while the other queries
                // bind it as a parameter.
                sqlBuilder.append(" where a.ftype != '2'");
                sqlBuilder.append(" and a.fbizappid in");
                sqlBuilder.append('(');
                sqlBuilder.append(appIdPlaceholders);
                sqlBuilder.append(')');
                sqlBuilder.append(" and a.fistemplate=?");
                sqlBuilder.append(" and a.fmodeltype like ?");
                if ("BillFormModel".equals(modelType)) {
                    sqlBuilder.append("and a.fmodeltype != 'LogBillFormModel'");
                }

                // The remaining marks follow the list order: is-template flag, model type pattern,
                // then locale.
                sqlBuilder.append(" and b.flocaleid=?");
                sqlBuilder.append(" and a.fnumber=b.fnumber");
                sqlBuilder.append(" order by a.fnumber asc");

                DB.query(DBRoute.meta, sqlBuilder.toString(), params, new ResultSetHandler<JSONArray>() {
                    public JSONArray handle(ResultSet rs) throws KDException {
                        try {
                            while (rs.next()) {
                                //排除弹性模板
                                String number = rs.getString(1);
                                // The blank check comes before the comparison; rows with a blank
                                // number are not skipped and are still added.
                                if (StringUtils.isNotBlank(number)) {
                                    if (KEY_BOS_FLEXTPL.equals(number)) {
                                        continue;
                                    }
                                }
                                JSONObject template = new JSONObject();
                                template.put(NUMBER, number);
                                template.put("name", rs.getString(2));
                                // The model type comes from the column, so it can be any type that
                                // contains the requested text rather than the requested value
                                // itself.
                                template.put(MODELTYPE, rs.getString(3));
                                templateArray.add(template);
                            }
                        } catch (SQLException e) {
                            throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e.getMessage())});
                        }
                        return null;
                    }
                });
            } else if (BIZTPLTAB.equals(currentTab)) {
                // Builds the app list the same way as the widget branch: the other apps of the
                // cloud first, then the current app once.
                Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
                String bizAppId = configInfo.get(BIZAPPID).toString();
                AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
                List<SqlParameter> paramList = new ArrayList<>();
                //获取该云的所有应用
                String bizCloudId = appMetadata.getBizCloudID();
                JSONArray bizAppObjects = DevportalUtil.getAppsInCloud(bizCloudId);
                if (bizAppObjects.size() > 0) {
                    for (int i = 0; i < bizAppObjects.size(); i++) {
                        JSONObject appInfo = (JSONObject) bizAppObjects.get(i);
                        String appId = (String) appInfo.get("id");
                        if (!bizAppId.equals(appId)) {
                            paramList.add(new SqlParameter(":FBIZAPPID", Types.VARCHAR, appId));
                        }
                    }
                }
                paramList.add(new SqlParameter(":FBIZAPPID", Types.VARCHAR, bizAppId));
                String appIdPlaceholders = buildPlaceholders(paramList.size());

                // The list order again matches the marks: is-template flag, model type pattern,
                // locale, then the form design type.
                paramList.add(new SqlParameter(KEY_FISTEMPLATE, Types.CHAR, "1"));
                paramList.add(new SqlParameter(":FMODELTYPE", Types.VARCHAR, "%" + modelType + "%"));
                paramList.add(new SqlParameter(KEY_FLOCALEID, Types.VARCHAR, ZH_CN));
                paramList.add(new SqlParameter(":ftype", Types.CHAR, "2"));
                SqlParameter[] params = paramList.toArray(new SqlParameter[0]);

                String selectSql = String.format("select a.fnumber,b.fname,a.fmodeltype,c.fisinherit from t_meta_entitydesign a,t_meta_entitydesign_l b, t_meta_formdesign c where a.fbizappid in (%s) and a.fistemplate=? and a.fmodeltype like ? and b.flocaleid=? and c.ftype!=? and a.fnumber=b.fnumber and a.fnumber = c.fnumber order by a.fnumber asc", appIdPlaceholders);

                DB.query(DBRoute.meta, selectSql, params, new ResultSetHandler<JSONArray>() {
                    public JSONArray handle(ResultSet rs) throws KDException {
                        try {
                            while (rs.next()) {
                                // As in the widget branch, only rows whose form design is marked
                                // as inherit are listed.
                                boolean isInherit = rs.getBoolean("fisInherit");
                                if (!isInherit) {
                                    continue;
                                }
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put(NUMBER, rs.getString(1));
                                jsonObject.put("name", rs.getString(2));
                                jsonObject.put(MODELTYPE, rs.getString(3));
                                templateArray.add(jsonObject);
                            }
                        } catch (SQLException e) {
                            throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e.getMessage())});
                        }
                        return null;
                    }
                });
            }
        }
        // A blank page is offered only on the built-in tab and never for ReportFormModel or
        // LogBillFormModel; it is appended after the query rows.
        if (TPLTAB.equals(currentTab) && (!"ReportFormModel".equals(modelType) && !"LogBillFormModel".equals(modelType))) {
            //可通过参数控制是否显示空白页面，默认显示
            Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
            // An absent showBlankPage parameter counts as true; a present value is cast to
            // boolean.
            boolean showBlankPage = configInfo.get(KEY_SHOWBLANKPAGE) == null ? true : (boolean) configInfo.get(KEY_SHOWBLANKPAGE);
            if (showBlankPage) {
                JSONObject template = new JSONObject();
                template.put(NUMBER, "blankPage");
                template.put("name", ResManager.loadKDString("空白页面", "LayoutPageType_0", "bos-designer-plugin"));
                template.put(MODELTYPE, modelType);
                templateArray.add(template);
            }
        }
        return templateArray;
    }

    /**
     * Returns count question marks joined by commas; for example, 3 gives "?,?,?".
     */
    private static String buildPlaceholders(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }

    private void finish() {
        // While the platform is deploying, page creation is refused with an error notification and
        // nothing else happens.
        if (EnvTypeHelper.isDeploying()) {
            String msg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "MainPlugin_8", "bos-designer-plugin");
            this.getView().showErrorNotification(msg);
            return;
        }

        Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
        String bizAppId = configInfo.get(BIZAPPID).toString();
        String bizUnitId = configInfo.get("bizunitid").toString();
        // Reads the model type stored on the focused node, which is the template's own model type
        // or, for a blank page, the requested one.
        String modelType = getModelTypeOfFocusNode();
        String pageType = configInfo.get(PAGETYPE).toString();

        ILocaleString name = (ILocaleString) this.getModel().getValue("name");
        String number = (String) this.getModel().getValue(NUMBER);
        // Both fields are checked first, so a form with both blank gets one combined message
        // instead of two separate tips.
        if (StringUtils.isBlank(name) && StringUtils.isBlank(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("编码、名称不能为空。", "BizPageNewTemplatePcPlugin_32", BOS_DEVPORTAL_PLUGIN));
            return;
        } else if (StringUtils.isBlank(name)) {
            this.getView().showTipNotification(ResManager.loadKDString("名称不能为空。", "BizPageNewTemplatePcPlugin_33", BOS_DEVPORTAL_PLUGIN));
            return;
        } else if (StringUtils.isBlank(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("编码不能为空。", "BizPageNewTemplatePcPlugin_34", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        // Any pagetype other than "pc" reads the mobile template field.
        String templateNumberField = "pc".equals(pageType) ? "tempnumpc" : "tempnummob";
        String templateNumber = (String) this.getModel().getValue(templateNumberField);

        Map<String, Object> map = new HashMap<>();
        // These entries are passed to DevportalUtil for every creation path; parentId and devType
        // are added below only when a real template is used.
        map.put("modelType", modelType);
        map.put("id", number);
        map.put("name", name);
        map.put(BIZAPPID, bizAppId);
        map.put("bizunitid", bizUnitId);

        String treeNodeId = this.getPageCache().get("treeNodeId");
        // The blank-page decision depends on the node id that nextStep cached, not on the template
        // field, which nodeClick cleared for blank pages.
        if (StringUtils.isNotBlank(treeNodeId) && "blankPage".equals(treeNodeId)) {
            Map<String, Object> message = DevportalUtil.buildNewPage(map, bizAppId, bizUnitId, this.getView(), false);
            // The wizard returns the message to its parent and closes only when the message is
            // present and has no isvcheckresult; otherwise it stays open.
            if (StringUtils.isNotBlank(message) && StringUtils.isBlank(message.get("isvcheckresult"))) {
                this.getView().returnDataToParent(message);
                this.getView().close();
            }
            return;
        }

        // The template number is the one nodeClick put in tempnumpc or tempnummob.
        QFilter[] filters = new QFilter[]{new QFilter(NUMBER, "=", templateNumber)};
        DynamicObject templateFormObject = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "id, number, type", filters);
        // If no form metadata matches the template number, the user gets a tip and nothing is
        // created.
        if (templateFormObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("模板表单不存在，请联系管理员查看", "BizPageNewTemplatePcPlugin_2", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        String templateFormId = templateFormObject.getString("id");
        map.put("parentId", templateFormId);
        //模板类型为2时，新页面的开发类型也为2
        if ("2".equals(templateFormObject.get("type").toString())) {
            map.put("devType", "2");
        }
        // "1" builds a page from the template, "2" copies the mobile form, and any other value,
        // including none, only shows a tip.
        String createModeRadio = (String) this.getModel().getValue("radiogroupfield");
        if (MOBILE.equals(pageType)) {
            if ("1".equals(createModeRadio)) {
                Map<String, Object> message = DevportalUtil.buildNewPage(map, bizAppId, bizUnitId, this.getView(), false);
                if (StringUtils.isBlank(message.get("isvcheckresult"))) {
                    this.getView().returnDataToParent(message);
                    this.getView().close();
                }
            } else if ("2".equals(createModeRadio)) {
                // The copy receives a LocaleString made from the entered name's locale value.
                LocaleString formName = new LocaleString(name.getLocaleValue());
                Map<String, Object> message = DevportalUtil.copyMobleForm(templateFormId, bizAppId, bizUnitId, number, formName);
                if (StringUtils.isNotBlank(message)) {
                    // A non-blank checkresult is shown as a tip and the wizard stays open for
                    // correction.
                    if (StringUtils.isNotBlank(message.get("checkresult"))) {
                        String checkResult = (String) message.get("checkresult");
                        this.getView().showTipNotification(checkResult);
                        return;
                    }
                    this.getView().returnDataToParent(message);
                    this.getView().close();
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要创建的方式。", "BizPageNewTemplatePcPlugin_3", BOS_DEVPORTAL_PLUGIN));
            }
        } else {
            // A pc page is always built with the template form as parentId.
            Map<String, Object> message = DevportalUtil.buildNewPage(map, bizAppId, bizUnitId, this.getView(), false);
            if (StringUtils.isBlank(message.get("isvcheckresult"))) {
                this.getView().returnDataToParent(message);
                this.getView().close();
            }
        }
    }


    private String getModelTypeOfFocusNode() {
        // Needs the "root" cache and a focused node in the current tab's tree that can be found in
        // the cached tree.
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get("root"), TreeNode.class);
        Tab treeTab = (Tab) this.getControl(TREETAB);
        String currentTabKey = treeTab.getCurrentTab();
        TreeView tree = null;
        if (TPLTAB.equals(currentTabKey)) {
            tree = ((TreeView) this.getView().getControl(TPLTREE));
        } else {
            tree = ((TreeView) this.getView().getControl(BIZTPLTREE));
        }
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        TreeNode node = root.getTreeNode(focusNodeId, 3);
        // The long number is the model type that renderTplTree stored on each template node.
        return node.getLongNumber();
    }

    private void loadTemplateDescription() {
        // Built-in templates are keyed by template number, and blank pages by model type plus
        // "_blankPage", which matches the key nodeClick builds.
        templateDesMap.put("DynamicFormModel_blankPage", ResManager.loadKDString("空白的动态表单页面，无预置内容，功能大多使用插件实现，适用于完全自定义的页面开发。", "BizPageNewTemplatePcPlugin_4", BOS_DEVPORTAL_PLUGIN));
        templateDesMap.put("bos_dialogtpl", ResManager.loadKDString("内容弹窗以弹出窗的形式跟用户进行页面交互，适用于有聚合信息需要更加直观的查看或录入的情况。弹窗可以包含各种UI元素，例如字段、表格、图像和图表。\n本模板宽度780、高度430，带【确定】、【取消】按钮。", "BizPageNewTemplatePcPlugin_5", BOS_DEVPORTAL_PLUGIN));
        templateDesMap.put("bos_dialogtpl_middle", ResManager.loadKDString("内容弹窗以弹出窗的形式跟用户进行页面交互，适用于有聚合信息需要更加直观的查看或录入的情况。弹窗可以包含各种UI元素，例如字段、表格、图像和图表。\n本模板宽度460、高度430，带【确定】、【取消】按钮。", "BizPageNewTemplatePcPlugin_6", BOS_DEVPORTAL_PLUGIN));
        templateDesMap.put("bos_portal_apphome_grid", ResManager.loadKDString("应用首页页面，预置标准菜单与首页布局，预置栅格布局，可快速自定义卡片式首页，页面布局能自适应不同的屏幕尺寸。\n备注：创建应用时会自动生成一个应用首页页面。", "BizPageNewTemplatePcPlugin_7", BOS_DEVPORTAL_PLUGIN));
        templateDesMap.put("bos_portal_gridcontainer", ResManager.loadKDString("预置栅格容器的动态表单页面，可快速自定义卡片式页面，页面布局能自适应不同的屏幕尺寸，常用于卡片式的页面设计。", "BizPageNewTemplatePcPlugin_8", BOS_DEVPORTAL_PLUGIN));
        templateDesMap.put("bos_wizardtpl", ResManager.loadKDString("预置步骤条的动态表单页面。当用户需要分步处理大量复杂的录入进程时，需要呈现明确的步骤关系，就需要使用向导式录入。", "BizPageNewTemplatePcPlugin_9", BOS_DEVPORTAL_PLUGIN));
        templateDesMap.put("BillFormModel_blankPage", ResManager.loadKDString("空白页面无预置字段，自带表单、列表、移动表单、移动列表框架逻辑。适用于字段、操作完全自定义的单据页面开发。", "BizPageNewTemplatePcPlugin_10", BOS_DEVPORTAL_PLUGIN));
        templateDesMap.put("bos_billorgtpl", ResManager.loadKDString("继承自单据模板，已预置组织字段，同时将其设置为主业务组织，支持按组织隔离数据。\n典型页面：采购订单、财务应收单。", "BizPageNewTemplatePcPlugin_11", BOS_DEVPORTAL_PLUGIN));
        templateDesMap.put("bos_billtpl", ResManager.loadKDString("预置单据常用操作、常用字段、标准单据布局、标准列表。", "BizPageNewTemplatePcPlugin_12", BOS_DEVPORTAL_PLUGIN));
        templateDesMap.put("BaseFormModel_blankPage", ResManager.loadKDString("基础资料空白页面无预置字段，数据能作为企业的基础资料被其他表单引用。", "BizPageNewTemplatePcPlugin_13", BOS_DEVPORTAL_PLUGIN));
        templateDesMap.put("bos_basegrouporgtpl", ResManager.loadKDString("继承自基础资料模板，增加分组字段，组别之间存在上下级关系，预置左树右表型列表，支持按组织进行基础资料管控，分组需要绑定关联的基础资料。\n典型页面：物料、客户、供应商。", "BizPageNewTemplatePcPlugin_14", BOS_DEVPORTAL_PLUGIN));
        templateDesMap.put("bos_basegrouptpl", ResManager.loadKDString("继承自基础资料模板，增加分组字段，组别之间存在上下级关系，预置左树右表型列表，无需按组织隔离，分组需要绑定关联的基础资料。\n典型页面：汇率、计量单位。", "BizPageNewTemplatePcPlugin_15", BOS_DEVPORTAL_PLUGIN));
        templateDesMap.put("bos_baseorgtpl", ResManager.loadKDString("继承自基础资料模板，预置多个组织字段，支持按组织进行基础资料管控。\n典型页面：凭证类型、业务组。", "BizPageNewTemplatePcPlugin_16", BOS_DEVPORTAL_PLUGIN));
        templateDesMap.put("bos_basetpl", ResManager.loadKDString("最基础的基础资料模板，数据间无任何关系，无需按组织隔离，不需要做分组管理。\n典型页面：币别、国家地区、税率、结算方式。", "BizPageNewTemplatePcPlugin_17", BOS_DEVPORTAL_PLUGIN));
        templateDesMap.put("bos_basetreeorgtpl", ResManager.loadKDString("继承自基础资料模板，数据间存在上下级关系，预置左树右表型列表，支持按组织进行基础资料管控。\n典型页面：费用项目、资金用途。", "BizPageNewTemplatePcPlugin_18", BOS_DEVPORTAL_PLUGIN));
        templateDesMap.put("bos_basetreetpl", ResManager.loadKDString("继承自基础资料模板，数据间存在上下级关系，预置左树右表型列表，无需按组织隔离。\n典型页面：行政组织、业务单元。", "BizPageNewTemplatePcPlugin_19", BOS_DEVPORTAL_PLUGIN));
        templateDesMap.put("ReportFormModel_blankPage", ResManager.loadKDString("该模板是平台最基础的报表模板，预置平铺型过滤控件，在打开/预览页面的时需点击“查询”按钮才会加载数据，适用用户查询范围较多变，需要用户手动设置查询维度的报表。\n典型页面：科目余额表、核算维度余额表、辅助总账、物料收发明细表、即时库存查询。", "BizPageNewTemplatePcPlugin_20", BOS_DEVPORTAL_PLUGIN));
        templateDesMap.put("bos_commfilterrpttpl", ResManager.loadKDString("继承于报表模板，预置通用过滤控件（支持常用条件和方案查询），在打开/预览页面的时会自动加载数据，适用于用户查询范围较固定，不需要用户频繁修改查询维度的报表。\n典型页面：借还款查询、发票查询、核算维度与科目组合表。", "BizPageNewTemplatePcPlugin_21", BOS_DEVPORTAL_PLUGIN));
        templateDesMap.put("bos_grouprpttpl", ResManager.loadKDString("继承于报表模板，预置左树右表型列表视图，适用于有层级关系的报表。\n典型页面：辅助总账。", "BizPageNewTemplatePcPlugin_22", BOS_DEVPORTAL_PLUGIN));
        templateDesMap.put("bos_rptqingtpl", ResManager.loadKDString("继承于报表模板，预置轻分析控件，适用于图形化的数据分析报表。\n典型页面：多维数据分析表。", "BizPageNewTemplatePcPlugin_23", BOS_DEVPORTAL_PLUGIN));
        templateDesMap.put("bos_rpttpl", ResManager.loadKDString("该模板是平台最基础的报表模板，预置平铺型过滤控件，在打开/预览页面的时需点击“查询”按钮才会加载数据，适用用户查询范围较多变，需要用户手动设置查询维度的报表。\n典型页面：科目余额表、物料收发明细表、即时库存查询。", "BizPageNewTemplatePcPlugin_24", BOS_DEVPORTAL_PLUGIN));
        templateDesMap.put("MobileFormModel_blankPage", ResManager.loadKDString("移动版的动态表单，无实体表，功能大多使用插件实现，空白页面无预置布局。", "BizPageNewTemplatePcPlugin_25", BOS_DEVPORTAL_PLUGIN));
        templateDesMap.put("bos_mobiletpl", ResManager.loadKDString("移动版的动态表单，无实体表，功能大多使用插件实现。\n预置常用字段：单据类型、信息选择、修改日期等。\n预置常用操作：提交。", "BizPageNewTemplatePcPlugin_26", BOS_DEVPORTAL_PLUGIN));
        templateDesMap.put("bos_personalinfotpl", ResManager.loadKDString("移动版的动态表单，无实体表，功能大多使用插件实现。\n预置常用字段：姓名、籍贯、生日、证件号码、联系方式、联系地址、部门、职位等。\n预置常用操作：提交。", "BizPageNewTemplatePcPlugin_27", BOS_DEVPORTAL_PLUGIN));
        templateDesMap.put("bos_reimbursetpl", ResManager.loadKDString("移动版的动态表单，无实体表，功能大多使用插件实现。\n预置常用字段：费用项目、差旅费类型、金额、发票类型、税率、税额、费用承担部门等。\n预置常用操作：提交。", "BizPageNewTemplatePcPlugin_28", BOS_DEVPORTAL_PLUGIN));
        templateDesMap.put("MobUserGuideFormModel_blankPage", ResManager.loadKDString("移动版的一种特殊的动态表单，设置用户首次进入某个移动单据时，引导其学习使用。", "BizPageNewTemplatePcPlugin_29", BOS_DEVPORTAL_PLUGIN));
        templateDesMap.put("bos_logbilltpl", ResManager.loadKDString("日志表单模板内置常用的日志字段，包括操作人，操作名称，操作描述和操作时间；并自带表单、列表框架逻辑。适用于常用日志的快速开发，以及个性化日志表单/列表的自定义字段添加。", "BizPageNewTemplatePcPlugin_35", BOS_DEVPORTAL_PLUGIN));
        templateDesMap.put("LogBillFormModel_blankPage", ResManager.loadKDString("空白日志表单无预置字段，自带表单、列表框架逻辑。适用于字段、操作完全自定义的日志页面开发。", "BizPageNewTemplatePcPlugin_36", BOS_DEVPORTAL_PLUGIN));
    }

    private void loadTemplateImage() {
        // Each template has a large and a small image, keyed by its number with "_large" or
        // "_small".
        templateImageMap.put("bos_billtpl_large", "/images/pc/other/bos_jcl_480_266.png");
        templateImageMap.put("bos_billtpl_small", "/images/pc/other/bos_jcs_350_194.png");
        templateImageMap.put("bos_billorgtpl_large", "/images/pc/other/bos_zzl_480_266.png");
        templateImageMap.put("bos_billorgtpl_small", "/images/pc/other/bos_zzs_350_194.png");
    }


}
