package kd.bos.devportal.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.DBVersion;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.FileUtils;

/**
 * 应用安装包制作：元数据树的一级节点、所选资源的收集、资源下载与安装包描述文件。
 */
public class AppPackageUtil {

    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    private static final String URL_NAME = "urlname";

    private static final String URL = "url";

    /** The data-model descriptor, one per dm package, at datamodel/datamodel.xml. */
    private static final String DATAMODEL_XML = "datamodel.xml";

    /** The descriptor of one app, in the app's folder. */
    private static final String APP_XML = "app.xml";

    /** The workbench schemes of an app, written as pre-installed data. */
    private static final String PAGE_SCHEME_XML = "portal_scheme.xml";

    /**
     * This name serves both as the folder under the app path and as the element in app.xml.
     */
    private static final String PREINSDATA = "preinsdata";

    /**
     * These fields are loaded and written in this order; split at ',' for the XML elements.
     */
    private static final String PAGE_SCHEME_FIELDS = "id,number,name,schemetype,bizapp";

    /**
     * Only static helpers; never instantiated.
     */
    private AppPackageUtil() {
    }

    /**
     * The default version of a patch package: the platform's database version, cut to its first three parts
     * ("major.minor.n"); blank when the database has no version.
     */
    public static String getDevPorductVersion() {
        String dbVersion = DBVersion.getVer();
        if (StringUtils.isBlank(dbVersion)) {
            return "";
        }
        String[] parts = dbVersion.split("\\.");
        return parts.length > 3 ? parts[0] + "." + parts[1] + "." + parts[2] : dbVersion;
    }

    /**
     * The first-level nodes of the metadata tree, in the order the tree shows them: {id, name, number}. Each id holds
     * one '#', so that a first-level node id "<id>#<appId>" has the app id at index 2.
     */
    public static JSONArray getFirNodes() {
        JSONArray nodes = new JSONArray();
        // The tree shows nodes in the order they are added. Each number is the key of the node's
        // group.
        nodes.add(firNode("cloudmeta#firmenu", ResManager.loadKDString("业务云", "AppPackageUtil_0", BOS_DEVPORTAL_PLUGIN), "cloudnum"));
        nodes.add(firNode("appmeta#firmenu", ResManager.loadKDString("应用信息(包括菜单、功能分组)", "AppPackageUtil_1", BOS_DEVPORTAL_PLUGIN), "appnum"));
        nodes.add(firNode("pagemeta#firmenu", ResManager.loadKDString("页面", "AppPackageUtil_2", BOS_DEVPORTAL_PLUGIN), "pagenum"));
        nodes.add(firNode("scriptmeta#firmenu", ResManager.loadKDString("脚本", "AppPackageUtil_3", BOS_DEVPORTAL_PLUGIN), "scriptnum"));
        nodes.add(firNode("billtypemeta#firmenu", ResManager.loadKDString("单据类型", "AppPackageUtil_4", BOS_DEVPORTAL_PLUGIN), "billtypenum"));
        nodes.add(firNode("coderulemeta#firmenu", ResManager.loadKDString("编码规则", "AppPackageUtil_5", BOS_DEVPORTAL_PLUGIN), "coderulenum"));
        nodes.add(firNode("schemameta#firmenu", ResManager.loadKDString("自定义控件方案", "AppPackageUtil_6", BOS_DEVPORTAL_PLUGIN), "schemanum"));
        nodes.add(firNode("workbench#firmenu", ResManager.loadKDString("应用工作台", "AppPackageUtil_7", BOS_DEVPORTAL_PLUGIN), "workbenchnum"));
        return nodes;
    }

    private static JSONObject firNode(String id, String name, String number) {
        // JSONObject(true) keeps insertion order, so the keys serialize as id, name, number.
        JSONObject node = new JSONObject(true);
        node.put("id", id);
        node.put("name", name);
        node.put("number", number);
        return node;
    }

    /**
     * Puts the checked node into its bucket (once), and the app it belongs to into the app list (once): the app id is
     * part appIdIndex of idForApp split at '#'.
     */
    public static void pushSourceToCollection(List<Map<String, Object>> bucket, Map<String, Object> node, String idForApp,
            List<String> appIds, int appIdIndex) {
        // contains compares maps by their entries, so an equal node is not added twice.
        if (!bucket.contains(node)) {
            bucket.add(node);
        }
        // For "pagemeta#firmenu#123" with appIdIndex 2, the app id is "123". An index past the
        // last part throws ArrayIndexOutOfBoundsException.
        String appId = idForApp.split("#")[appIdIndex];
        if (!appIds.contains(appId)) {
            appIds.add(appId);
        }
    }

    /**
     * The uploaded SQL rows of the app: table SQL goes to dbschema, preset SQL to preinsdata, each as
     * {urlname, url, databasetype}.
     */
    public static void putSqlIntoApp(int rowCount, String appId, JSONArray dbschema, JSONArray preinsdata, IDataModel model) {
        // Row types are compared with these labels in the current language.
        String dbschemaType = ResManager.loadKDString("建表SQL", "AppPackageUtil_9", BOS_DEVPORTAL_PLUGIN);
        String preinsdataType = ResManager.loadKDString("预置SQL", "AppPackageUtil_10", BOS_DEVPORTAL_PLUGIN);
        for (int i = 0; i < rowCount; i++) {
            // Rows of other apps are skipped; appId must not be null.
            if (!appId.equals(model.getValue("sqlappid", i))) {
                continue;
            }
            JSONObject sql = new JSONObject(true);
            sql.put(URL_NAME, model.getValue("sqlname", i));
            sql.put(URL, model.getValue("urlpath", i));
            sql.put("databasetype", model.getValue("databasetype", i));
            Object sqlType = model.getValue("sqltype", i);
            // A row whose type matches neither label goes to neither list.
            if (dbschemaType.equals(sqlType)) {
                dbschema.add(sql);
            } else if (preinsdataType.equals(sqlType)) {
                preinsdata.add(sql);
            }
        }
    }

    /** The ids of the leaves under the node, depth first: the picked metadata. */
    public static void getTreeNodeChildren(TreeNode node, List<String> ids) {
        // A node with no children list adds nothing; the node itself is never added.
        if (node.getChildren() == null) {
            return;
        }
        for (TreeNode child : node.getChildren()) {
            // A null or empty children list makes a leaf.
            if (child.getChildren() == null || child.getChildren().isEmpty()) {
                ids.add(child.getId());
            } else {
                getTreeNodeChildren(child, ids);
            }
        }
    }

    /** Writes the uploaded file to <appPath>/<kind>/<fileName> (kind: dbschema or preinsdata). */
    public static void exportSchOrPreSource(String appPath, String fileName, String url, String kind) throws IOException {
        // Folders on the way are created, and an existing file is replaced.
        download(url, appPath + File.separator + kind + File.separator + fileName);
    }

    /**
     * Writes the chosen workbench schemes as pre-installed data, <appPath>/preinsdata/portal_scheme.xml (one scheme
     * element per scheme, one element per field). Returns whether the file was written, so that the app's descriptor
     * lists it; no SQL file is written, so sqlNames stays as it is.
     */
    public static boolean exportPageScheme(List<Long> schemeIds, String appPath, List<String> sqlNames) throws IOException {
        DynamicObject[] schemes = BusinessDataServiceHelper.load("portal_scheme", PAGE_SCHEME_FIELDS,
                new QFilter[]{new QFilter("id", "in", schemeIds)});
        // When no scheme is found, no file is written; false keeps portal_scheme.xml out of
        // app.xml.
        if (schemes == null || schemes.length == 0) {
            return false;
        }
        Document document = newDocument("portal_scheme");
        for (DynamicObject scheme : schemes) {
            Element element = add(document.getDocumentElement(), "scheme", null);
            // A null value gives an empty element.
            for (String field : PAGE_SCHEME_FIELDS.split(",")) {
                Object value = scheme.get(field);
                // A field holding a DynamicObject, such as bizapp, is written as its primary key.
                add(element, field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        write(document, appPath + File.separator + PREINSDATA + File.separator + PAGE_SCHEME_XML);
        return true;
    }

    /** Writes the data-model descriptor <zipPath>/datamodel/datamodel.xml of the app's dm package. */
    public static void createDataModelXML(String appId, String appNum, String cloudNum, String appVersion, String zipPath) throws IOException {
        Document document = newDocument("datamodel");
        Element root = document.getDocumentElement();
        add(root, "appid", appId);
        add(root, "appnumber", appNum);
        add(root, "cloudnumber", cloudNum);
        add(root, "version", appVersion);
        write(document, zipPath + File.separator + "datamodel" + File.separator + DATAMODEL_XML);
    }

    /**
     * Writes the app's descriptor <appPath>/app.xml: the app, its table SQL (with the database type), and its
     * pre-installed data: the uploaded preset SQL, the exported SQL files and, when written, the workbench schemes.
     */
    public static void createAppXML(String appId, String appNum, String appPath, JSONArray dbschema, JSONArray preinsdata,
            List<String> sqlNames, boolean hasPageSchemeXml) throws IOException {
        Document document = newDocument("app");
        Element root = document.getDocumentElement();
        add(root, "id", appId);
        add(root, "number", appNum);
        Element dbschemaElement = add(root, "dbschema", null);
        for (int i = 0; i < dbschema.size(); i++) {
            JSONObject sql = dbschema.getJSONObject(i);
            Element file = add(dbschemaElement, "file", sql.getString(URL_NAME));
            // The attribute is set only when a database type is present.
            if (sql.getString("databasetype") != null) {
                file.setAttribute("databasetype", sql.getString("databasetype"));
            }
        }
        Element preinsdataElement = add(root, PREINSDATA, null);
        for (int i = 0; i < preinsdata.size(); i++) {
            add(preinsdataElement, "file", preinsdata.getJSONObject(i).getString(URL_NAME));
        }
        // Files are listed in this order: uploaded preset SQL, then exported SQL files, then the
        // scheme file.
        for (String sqlName : sqlNames) {
            add(preinsdataElement, "file", sqlName);
        }
        if (hasPageSchemeXml) {
            add(preinsdataElement, "file", PAGE_SCHEME_XML);
        }
        write(document, appPath + File.separator + APP_XML);
    }

    /**
     * The uploaded jars, {urlname, url, sourceappid}, and static resources, {urlname, url}, from the rows of
     * sourceentryentity.
     */
    public static void getJarAndStaticResource(JSONArray jars, JSONArray statics, IDataModel model) {
        String jarType = ResManager.loadKDString("JAR包", "AppPackageUtil_11", BOS_DEVPORTAL_PLUGIN);
        String staticType = ResManager.loadKDString("静态资源", "AppPackageUtil_12", BOS_DEVPORTAL_PLUGIN);
        // Only rows of sourceentryentity are read; their type is compared with the labels above.
        int rowCount = model.getEntryRowCount("sourceentryentity");
        for (int i = 0; i < rowCount; i++) {
            Object sourceType = model.getValue("sourcetype", i);
            JSONObject source = new JSONObject(true);
            source.put(URL_NAME, model.getValue("sourcename", i));
            source.put(URL, model.getValue("sourceurl", i));
            // A row matching neither label is left out. Only jars carry their app.
            if (jarType.equals(sourceType)) {
                source.put("sourceappid", model.getValue("sourceappid", i));
                jars.add(source);
            } else if (staticType.equals(sourceType)) {
                statics.add(source);
            }
        }
    }

    /** Writes the uploaded file to <zipPath>/<subDir>/<fileName>. */
    public static void exportJarOrStaticSource(String zipPath, String fileName, String url, String subDir) throws IOException {
        download(url, zipPath + File.separator + subDir + File.separator + fileName);
    }

    /**
     * Writes one file of a custom-control schema into the schema's folder: the part of the file's path after
     * "/<schemaId>/" (sub-folders kept), or else its file name.
     */
    public static void exportCustomResource(String fileUrl, String schemaPath, String zipPath, String schemaId) throws IOException {
        // The query string is dropped and backslashes become '/'. Example: "a/b/s1/img/x.png?t=1"
        // with schemaId "s1" gives "img/x.png"; without "/s1/" it gives "x.png".
        String path = fileUrl.split("\\?")[0].replace('\\', '/');
        String marker = "/" + schemaId + "/";
        // lastIndexOf takes the last "/<schemaId>/", so only what follows the deepest one is kept.
        String relative = path.contains(marker) ? path.substring(path.lastIndexOf(marker) + marker.length())
                : path.substring(path.lastIndexOf('/') + 1);
        // The download still uses the full URL, query included; only the target path is rebuilt.
        download(fileUrl, schemaPath + File.separator + relative.replace('/', File.separatorChar));
    }

    /**
     * Writes the descriptor of a patch package, <zipPath>/kdpkgs.xml: its name and description (the fields of the two
     * controls), its version, and every part with its MD5: the dm packages, the jars (with their app), the static
     * resources and the custom-control zips (their MD5s are in the page cache under the zip's name).
     */
    public static void createKdpkgsXML(List<String> appZipNames, Map<String, String> appMD5, String zipPath,
            Map<String, String> jarMD5, Map<String, String> staticMD5, List<String> customZips, IFormView view,
            IPageCache pageCache, IDataModel model, Control descriptionControl, Control nameControl) throws IOException {
        Document document = newDocument("kdpkgs");
        Element root = document.getDocumentElement();
        // Name and description are read from the model under the controls' keys.
        add(root, "name", model.getValue(nameControl.getKey()));
        add(root, "version", model.getValue("pkversion"));
        add(root, "description", model.getValue(descriptionControl.getKey()));
        Element dm = add(root, "dm", null);
        for (String appZipName : appZipNames) {
            // Each dm file is named "dm/<name>.zip", and its MD5 is looked up under the bare name.
            add(dm, "file", "dm/" + appZipName + ".zip").setAttribute("md5", appMD5.get(appZipName));
        }
        Element jar = add(root, "jar", null);
        for (Map.Entry<String, String> entry : jarMD5.entrySet()) {
            // The value is "<app number>-<md5>"; an MD5 holds no '-'.
            String value = entry.getValue();
            // For "app-1-abc", app is "app-1" and md5 is "abc"; the last '-' splits, since app
            // numbers may contain '-'. A value without '-' throws.
            int dash = value.lastIndexOf('-');
            Element file = add(jar, "file", "jar/" + entry.getKey());
            file.setAttribute("app", value.substring(0, dash));
            file.setAttribute("md5", value.substring(dash + 1));
        }
        Element uploadSource = add(root, "uploadsource", null);
        for (Map.Entry<String, String> entry : staticMD5.entrySet()) {
            add(uploadSource, "file", "resource/uploadsource/" + entry.getKey()).setAttribute("md5", entry.getValue());
        }
        Element custom = add(root, "custom", null);
        for (String customZip : customZips) {
            Element file = add(custom, "file", "resource/custom/" + customZip);
            // The md5 attribute is set only when the page cache holds one for that zip.
            if (pageCache.get(customZip) != null) {
                file.setAttribute("md5", pageCache.get(customZip));
            }
        }
        write(document, zipPath + File.separator + "kdpkgs.xml");
    }

    /** Writes the install order of the apps, one app element per app number, to packagePath (appInfo.xml). */
    public static void createAppInfo(String zipPath, List<String> appNumbers, String packagePath) throws IOException {
        // The app elements follow the order of the list.
        Document document = newDocument("appinfo");
        for (String appNumber : appNumbers) {
            add(document.getDocumentElement(), "app", appNumber);
        }
        write(document, packagePath);
    }

    private static void download(String url, String target) throws IOException {
        Path path = newFile(target);
        // The source is read from the temp-file cache by its URL. The stream is closed even when
        // the copy fails.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The checked path of a file to write, with its folder made. */
    private static Path newFile(String target) throws IOException {
        // The target is cleaned and checked before any folder is made. Parent folders are created
        // as needed.
        Path path = Paths.get(DevportalUtil.checkFilePath(FileUtils.cleanString(target)));
        Files.createDirectories(path.getParent());
        return path;
    }

    private static Document newDocument(String rootName) throws IOException {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            document.appendChild(document.createElement(rootName));
            return document;
        } catch (ParserConfigurationException e) {
            // Configuration failures are wrapped, so every writer here throws only IOException.
            throw new IOException(e);
        }
    }

    private static Element add(Element parent, String name, Object text) {
        Element element = parent.getOwnerDocument().createElement(name);
        // Null text gives an empty element rather than the text "null".
        if (text != null) {
            element.setTextContent(text.toString());
        }
        parent.appendChild(element);
        return element;
    }

    private static void write(Document document, String target) throws IOException {
        Path path = newFile(target);
        try (OutputStream out = Files.newOutputStream(path)) {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Files are written in UTF-8 with indentation; transformer errors surface as
            // IOException.
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(out));
        } catch (TransformerException e) {
            throw new IOException(e);
        }
    }
}
