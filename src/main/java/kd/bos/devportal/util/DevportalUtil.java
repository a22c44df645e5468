/*
 * Exports form, app, cloud and script metadata to disk, packs and unpacks zip archives, builds the
 * JSON lists of clouds, apps, function groups and pages that the portal client shows, opens
 * designer forms, and saves or deletes apps along with their pages, scripts, shortcuts and
 * recycle-bin copies. The export methods write the first DeployFile and then chosen language files
 * through saveMetaFile. zipFiles gathers the paths that exist and hands them to compressZipFile or
 * zipFile, which build entry names from marker folders in each canonical path. Navigation helpers
 * queue client actions on a view keyed by app number plus the parent page id, so changeTabToDev,
 * OpenAppTab, locateResourcePos and deleteAppConfirm must agree on that key. Deleting an app runs
 * in this order: unit tests, pages through deletePage, scripts, then deleteAppChecking decides
 * whether the app record itself may go.
 */
package kd.bos.devportal.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlObject;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.business.hosting.ResultMessage;
import kd.bos.devportal.business.util.BizPageOperationUtil;
import kd.bos.devportal.business.util.ScriptOperationUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.common.util.HttpClientUtils;
import kd.bos.entity.DBVersion;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;
import kd.bos.servicehelper.util.GitLockAppUtil;
import kd.bos.servicehelper.util.GitPermissionUtil;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.FileUtils;
import kd.bos.util.JSONUtils;

/**
 * Non-instantiable holder of static helpers. The constants below are property keys, entity
 * numbers, action names and file names shared by the methods.
 */
public class DevportalUtil {
    /**
     * logger
     */
    public static final Log logger = LogFactory.getLog(DevportalUtil.class);

    /**
     * 前端平台提供的配置项，codemanage判断是否展示代码管理入口
     */
    private static final String CODEMANAGE = "codemanage";

    /**
     * 三个空格
     */
    private static final String SPACE = "   ";

    /**
     * 保存脚本返回错误
     */
    public static final String ERROR = "ERROR";
    public static final String NUMBER = "number";
    public static final String NOPATH = "NOPATH";
    public static final String BIZAPP = "bizapp";
    public static final String BIZUNIT = "bizunit";
    private static final String JSONTYPE = ".json";
    public static final String BIZPAGE = "bizpage";
    public static final String SUCCESS = "SUCCESS";
    public static final String VERSION = "version";
    public static final String MASTERID = "masterid";
    public static final String PARENTID = "parentid";
    public static final String BIZCLOUD = "bizcloud";
    public static final String BIZAPPID = "bizappid";
    public static final String INDUSTRY = "industry";
    public static final String CONFLICT = "CONFLICT";
    private static final String KDPKGS = "kdpkgs.xml";
    public static final String ERRORCODE = "errorcode";
    private static final String MODELTYPE = "modeltype";
    /**
     * ISV id that the code compares with the tenant or resource ISV. A match changes export
     * filtering of language files, number prefixing in autoIsvNumber, the db route choice and the
     * delete permission check.
     */
    public static final String ORITENENTISV = "kingdee";
    public static final String MODIFIERID = "modifierid";
    public static final String CREATEDATE = "createdate";
    public static final String MODIFYDATE = "modifydate";
    public static final String EXPORT_APP = "EXPORT_APP";
    private static final String BIZCLOUDID = "bizcloudid";
    public static final String DESCRIPTION = "description";
    public static final String EXPORT_PAGE = "EXPORT_PAGE";
    private static final String ERRORINFO = "errorInfo.txt";
    public static final String RUNTIMEERROR = "RUNTIMEERROR";
    public static final String EMPTY_COMMIT = "EMPTY COMMIT";
    public static final String CHECKIN_PAGE = "CHECKIN_PAGE";
    public static final String CHECKIN_APP = "CHECKIN_APP";
    public static final String EXPORT_CLOUD = "EXPORT_CLOUD";
    /**
     * Order clause used when loading apps and clouds, so lists come back in their configured
     * sequence.
     */
    private static final String SEQUENCE_ASC = "sequence asc";
    private static final String KEY_ISFIRSTLOGIN = "isfirstlogin";
    public static final String MULTI_TXT_NAME = "multi_txt_name";
    private static final String IDE_PLUGINSCRIPT = "ide_pluginscript";
    private static final String FORMNAME = "BOS_DEVPORTAL_BIZPAGELIST";
    /**
     * Read once when the class loads, from the JVM system property.
     */
    public static final String USER_HOME = System.getProperty("user.home");
    private static final String IDE_UNIT_TEST_DETAIL = "ide_unit_test_detail";
    private static final String BOS_DEVPORTAL_SHORTCUT = "bos_devportal_shortcut";
    private static final String APPINFOXML = "appInfo.xml";
    private static final String RESOURCE = "resource";
    private static final String CUSTOM = "custom";
    private static final String UPLOADSOURCE = "uploadsource";
    private static final String KEY_ERROR = "error";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String CONTENT_TYPE = "Content-type";
    private static final String APPLICATION_JSONANDCHARSET = "application/json;charset=UTF-8";
    private static final String MC_SERVER_URL = "mc.server.url";
    private static final String IMAGE = "image";
    private static final String VISIBLE = "visible";
    private static final String SEQUENCE = "sequence";
    private static final String DEPLOYSTATUS = "deploystatus";
    private static final String BACKIMAGE = "backimage";
    private static final String DEVPORTALUTIL_29 = "DevportalUtil_29";
    private static final String MESSAGE = "message";
    private static final String KEY_SUCCESS = "success";
    private static final String MAINFORMNAME = "mainformname";
    private static final String MAINFORMID = "mainformid";
    private static final String NUMNOCONF = "numnoconf";
    private static final String USERID = "userid";
    private static final String PAGEID = "pageid";
    private static final String BOS_DEVP_FIRSTLOGIN = "bos_devp_firstlogin";
    private static final String PRINTMODEL = "PrintModel";
    private static final String BASEDATAFIELD = "basedatafield";
    private static final String ISEXTENDED = "isextended";
    private static final String ISINHERIT = "isinherit";
    private static final String ENABLED = "enabled";
    private static final String DEVTYPE = "devtype";
    /**
     * Plain untranslated text. getNoPermissionTip returns the localized form of the same message.
     */
    public static String NOPERMISSIONTIP = "当前开发商没有该资源权限。";

    /**
     * Throws so the class can only be used through its static members, even if the private
     * constructor is reached by reflection.
     */
    private DevportalUtil() {
        throw new IllegalStateException("DevportalUtil cannot be instantiated");
    }

    public static String getNoPermissionTip() {
        // Looks up resource key DevportalUtil_0 in project bos_devportal_bizapp, passing the same
        // Chinese text as NOPERMISSIONTIP as the default.
        return ResManager.loadKDString("当前开发商没有该资源权限。", "DevportalUtil_0", "bos_devportal_bizapp");
    }

    public static void showFloatTip(IFormView formView, String tip) {
        // The tip is queued as an OPENFLOATTIPINFO action on the view's client proxy rather than
        // pushed at once; isShow is sent as the string "true", not a boolean.
        JSONObject data = new JSONObject();
        data.put("isShow", "true");
        data.put("tipinfo", tip);
        formView.getService(IClientViewProxy.class).addAction("OPENFLOATTIPINFO", data);
    }

    /**
     * Writes a form's deploy files under exportPath. Entry 0 is the design file and is always
     * written. Later entries are language files: a name ending in zh_CN.dymx is always written,
     * and the others are written for an EXPORT_PAGE export of a non-platform form or for any
     * PrintModel. Example: EXPORT_PAGE on an ISV "abc" form writes every language file, while
     * CHECKIN_PAGE on a platform bill writes only zh_CN.
     */
    public static JSONObject expFormMetadata(String formId, String exportPath, String sourceType) {
        JSONObject checkInMsg = new JSONObject();
        try {
            List<DeployFile> list = MetadataDao.getFormDeployFile(formId);
            if (list != null && list.size() > 0) {
                // The model type is taken from the first deploy file only and drives the
                // PrintModel rule below.
                String modelType = list.get(0).getModelType();
                // The ISV comes from the bos_formmeta record of the form, not from the deploy
                // files.
                String pageIsv = BusinessDataServiceHelper.loadSingleFromCache(formId, "bos_formmeta", "isv").getString("isv");
                //文件内容
                String dymMeta = list.get(0).getFileContent();
                //文件名称
                String dymFileName = list.get(0).getFileName();
                // Index 0 is written unconditionally, which is why the loop below starts at 1.
                saveMetaFile(dymMeta, dymFileName, exportPath);
                for (int i = 1, len = list.size(); i < len; i++) {
                    String dymLangFileName = list.get(i).getFileName();
                    String dymLangMeta = list.get(i).getFileContent();
                    // The zh_CN language file is kept in every export mode.
                    if (dymLangFileName.endsWith("zh_CN.dymx")) {
                        saveMetaFile(dymLangMeta, dymLangFileName, exportPath);
                    } else if ((EXPORT_PAGE.equals(sourceType) && !ORITENENTISV.equals(pageIsv)) || StringUtils.equals(PRINTMODEL, modelType)) {
                        saveMetaFile(dymLangMeta, dymLangFileName, exportPath);
                    }
                }
            }
            // Success returns an empty object; every failure leaves through the catch below
            // instead.
            return checkInMsg;
        } catch (Exception e) {
            logger.info(e.getMessage());
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Same rules as the overload above, but the deploy files are looked up by form id together
     * with the app and function group ids.
     */
    public static JSONObject expFormMetadata(String formId, String bizAppId, String unitId, String exportPath, String sourceType) {
        JSONObject checkInMsg = new JSONObject();
        try {
            List<DeployFile> list = MetadataDao.getFormDeployFile(formId, bizAppId, unitId);
            if (list != null && list.size() > 0) {
                String modelType = list.get(0).getModelType();
                String pageIsv = BusinessDataServiceHelper.loadSingleFromCache(formId, "bos_formmeta", "isv").getString("isv");
                //文件内容
                String dymMeta = list.get(0).getFileContent();
                //文件名称
                String dymFileName = list.get(0).getFileName();
                // The design file is written first; language files follow in list order from index
                // 1.
                saveMetaFile(dymMeta, dymFileName, exportPath);
                for (int i = 1, len = list.size(); i < len; i++) {
                    String dymLangFileName = list.get(i).getFileName();
                    String dymLangMeta = list.get(i).getFileContent();
                    // zh_CN language files are always written; other languages follow the
                    // EXPORT_PAGE/ISV or PrintModel rule.
                    if (dymLangFileName.endsWith("zh_CN.dymx")) {
                        saveMetaFile(dymLangMeta, dymLangFileName, exportPath);
                    } else if ((EXPORT_PAGE.equals(sourceType) && !ORITENENTISV.equals(pageIsv)) || StringUtils.equals(PRINTMODEL, modelType)) {
                        saveMetaFile(dymLangMeta, dymLangFileName, exportPath);
                    }
                }
            }
            return checkInMsg;
        } catch (Exception e) {
            // The original exception is reduced to its message; the stack trace is not passed on.
            logger.info(e.getMessage());
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 保存脚本文件的回调
     *
     * @param scriptId
     * @param formView
     */
    public static void exportScriptCallBack(String scriptId, IFormView formView) {

        // Only the first deploy file of the script is used. An empty list makes get(0) throw
        // before the try block, so that case surfaces as an exception rather than as the error
        // notification below.
        List<DeployFile> deployFileList = MetadataDao.getScriptDeployFile(new String[]{scriptId});
        DeployFile df = deployFileList.get(0);
        String jsFileName = df.getFileName();
        String content = df.getFileContent();
        // The script text is encoded as UTF-8 bytes; the stream is closed by try-with-resources
        // after the cache has read it.
        try (InputStream ins = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));) {
            // Stores the bytes in the temp file cache under the script file name and gets back a
            // download URL; the last argument evaluates to 5000.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(jsFileName, ins, 50 * 100);
            // Opening the URL in the client starts the download.
            formView.openUrl(url);

            //IDE弹窗提示，BIP关闭
            if (formView.toString().contains("bos_devp_script_ide")) {
                // The branch depends on whether the view's toString contains the IDE form id
                // bos_devp_script_ide. Inside the IDE a float tip is shown and the view stays
                // open; elsewhere the view returns EXPORT_SUCCESS to its parent and closes itself.
                showFloatTip(formView, ResManager.loadKDString("导出成功，默认导出路径为C:\\Users\\用户名\\Downloads", "DevportalUtil_3",
                        "bos_devportal_bizapp"));
            } else {
                formView.returnDataToParent("EXPORT_SUCCESS");
                formView.close();
            }
        } catch (Exception e) {
            // Any failure while caching, opening or notifying is logged and shown as an error
            // notification with the exception message appended; nothing is rethrown.
            logger.info(e.getMessage());
            formView.showErrorNotification(ResManager.loadKDString("导出失败,失败原因：", "DevportalUtil_2",
                    "bos_devportal_bizapp") + e.getMessage());
        }
    }

    /**
     * Writes the script's first deploy file to disk under exportPath, using the lower-cased file
     * name to build the target path through AppUtils.getMetaXmlPath.
     */
    public static void expScriptMeta(String scriptId, String exportPath) {
        List<DeployFile> deployFileList = MetadataDao.getScriptDeployFile(new String[]{scriptId});
        DeployFile df = deployFileList.get(0);
        String content = df.getFileContent();
        // Lower-casing happens before the path is built, so "MyPlugin.js" is written as
        // "myplugin.js".
        String jsFileName = df.getFileName().toLowerCase();
        // Each "../" in the export path is replaced with "#" before the full path is built.
        exportPath = checkFilePath(exportPath);
        String jsFileFullPath = AppUtils.getMetaXmlPath(jsFileName, exportPath);
        File jsFile = new File(jsFileFullPath);
        // 创建绝对路径
        File jsFileAbovePath = jsFile.getParentFile();
        if (!jsFileAbovePath.exists()) {
            // If the directories cannot be created, opening the file below fails with IOException,
            // which surfaces as KDBizException.
            jsFileAbovePath.mkdirs();
        }

        Path targetPath = Paths.get(jsFileFullPath);
        // Files.newOutputStream with no options creates the file or truncates an existing one, so
        // a re-export replaces the old content.
        try (OutputStreamWriter write = new OutputStreamWriter(Files.newOutputStream(targetPath), StandardCharsets.UTF_8)) {
            write.write(content);
        } catch (IOException e) {
            logger.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Writes one metadata file as UTF-8 at the path AppUtils.getMetaXmlPath builds from the file
     * name and export directory, creating the directories above it first.
     */
    private static void saveMetaFile(String dymMeta, String dymFileName, String exportPath) {
        String fullPath = AppUtils.getMetaXmlPath(dymFileName, exportPath);
        // The directory part is the text before the first match of the file name. Example:
        // fullPath "/out/meta/a.dym" with name "a.dym" gives "/out/meta/" at index 0. String.split
        // reads the name as a regular expression.
        String[] abovePath = fullPath.split(dymFileName);
        File fileAbovePath = new File(abovePath[0]);
        // 创建绝对路径
        if (!fileAbovePath.exists()) {
            fileAbovePath.mkdirs();
        }
        // The target is opened through checkFilePath, which turns each "../" into "#".
        Path targetPath = Paths.get(checkFilePath(fullPath));
        try (OutputStreamWriter write = new OutputStreamWriter(Files.newOutputStream(targetPath), StandardCharsets.UTF_8)) {
            write.write(dymMeta);
        } catch (IOException e) {
            logger.error(e);
            // IO failures are logged and rethrown as KDBizException, which stops the export that
            // called this.
            throw new KDBizException(e.getMessage());
        }
    }

    private static List<String> getCollectedApps() {
        // Restricts shortcuts to the current request user.
        QFilter q1 = new QFilter("user", "=", Long.valueOf(RequestContext.get().getUserId()));
        // App-level shortcuts are the rows whose page field holds a single space, the blank value
        // this code stores for empty fields; page shortcuts carry a real page id and are excluded.
        QFilter q3 = new QFilter(BIZPAGE, "=", " ");

        QFilter[] filters = new QFilter[]{q1, q3};
        DynamicObjectCollection querys = QueryServiceHelper.query(BOS_DEVPORTAL_SHORTCUT, BIZAPP, filters);
        // Returns the app ids in query order; the list can hold duplicates if the user has several
        // rows for the same app.
        List<String> collectedAppIds = new ArrayList<>(querys.size());
        for (int i = 0; i < querys.size(); i++) {
            DynamicObject dynamicObject = querys.get(i);
            String bizAppId = dynamicObject.getString(BIZAPP);
            collectedAppIds.add(bizAppId);
        }
        return collectedAppIds;
    }

    public static String getSysExtendedCount(String id, String formNumber, String field) {
        QFilter q = new QFilter(field, "=", id);
        QFilter[] filters = new QFilter[]{q};
        String selectFields = "count(id) as countNumber";
        // Runs a count query with the alias countNumber and returns the number as a string, so
        // three matching rows give "3".
        DynamicObject dyo = QueryServiceHelper.queryOne(formNumber, selectFields, filters);

        return dyo.getString("countNumber");
    }

    public static String getParallelExtCountByIsv(String id, String formNumber, String parentId) {
        // Fixes the type argument to "2" and otherwise delegates unchanged.
        return getParallelInheritCountByIsv(id, formNumber, parentId, "2");
    }

    public static String getParallelInheritCountByIsv(String id, String formNumber, String parentId, String type) {
        // Returns "1" when at least one row of formNumber has the given parent field equal to id,
        // the given type and an ISV belonging to the current tenant, otherwise "0". It is an
        // existence flag, not a count.
        QFilter q = new QFilter(parentId, "=", id);
        q.and(new QFilter("type", "=", type));

        //查询当前租户是否有脚本
        String currentIsv = ISVService.getISVInfo().getId();
        QFilter qIsv = new QFilter("isv", "=", currentIsv);
        // When the tenant is the platform ISV (compared without case), rows whose isv is null or a
        // single space also match, so legacy platform rows count.
        if (ORITENENTISV.equalsIgnoreCase(currentIsv)) {
            QFilter qIsvNull = new QFilter("isv", "is null", Boolean.TRUE);
            qIsvNull = qIsvNull.or(new QFilter("isv", "=", " "));
            qIsv = qIsv.or(qIsvNull);
        }
        QFilter[] filters = new QFilter[]{q, qIsv};
        String existsFlag = "0";
        // exists stops at the first match, so no rows are counted.
        if (QueryServiceHelper.exists(formNumber, filters)) {
            existsFlag = "1";
        }

        return existsFlag;
    }

    /**
     * 压缩包
     *
     * @param zipNames
     * @param zipPath
     * @param defaultAppPackageName
     */
    public static void zipFiles(List<String> zipNames, String zipPath, String defaultAppPackageName) {
        // Gathers candidate paths in a fixed order: kdpkgs.xml, errorInfo.txt, appInfo.xml,
        // dm/<name>.zip for each name, the jar folder, resource/custom and resource/uploadsource.
        // Only paths that exist are added. compressZipFile then names the entries, and the archive
        // is written to zipPath/<defaultAppPackageName>.zip.
        JSONArray files = new JSONArray();
        // Each "../" in zipPath is replaced with "#" before any path is built from it.
        zipPath = checkFilePath(zipPath);
        String packageXML = FileUtils.cleanString(zipPath + File.separator + KDPKGS);
        File packageXMLFile = new File(packageXML);
        if (packageXMLFile.exists()) {
            files.add(packageXML);
        }
        String errorLog = FileUtils.cleanString(zipPath + File.separator + ERRORINFO);
        File errorLogFile = new File(errorLog);
        if (errorLogFile.exists()) {
            files.add(errorLog);
        }

        String appInfo = FileUtils.cleanString(zipPath + File.separator + APPINFOXML);
        File appInfoFile = new File(appInfo);
        if (appInfoFile.exists()) {
            files.add(appInfo);
        }
        for (String zipName : zipNames) {
            // Each data model archive is expected under the dm subfolder with the name passed in
            // zipNames.
            String zipAppPath = FileUtils.cleanString(zipPath + File.separator + "dm" + File.separator + zipName + ".zip");
            File zipAppFile = new File(zipAppPath);
            if (zipAppFile.exists()) {
                files.add(zipAppPath);
            }
        }
        // 压缩jar目录
        String libPath = FileUtils.cleanString(zipPath + File.separator + "jar");
        File libFile = new File(libPath);
        if (libFile.exists()) {
            files.add(libPath);
        }

        String customResourcePath = FileUtils.cleanString(zipPath + File.separator + RESOURCE + File.separator + CUSTOM);
        File customResourceFile = new File(customResourcePath);
        if (customResourceFile.exists()) {
            files.add(customResourcePath);
        }

        String staticResourcePath = FileUtils.cleanString(zipPath + File.separator + RESOURCE + File.separator + UPLOADSOURCE);
        File staticResourceFile = new File(staticResourcePath);
        if (staticResourceFile.exists()) {
            files.add(staticResourcePath);
        }

        // The package zip is created directly in zipPath; an existing file of that name is
        // truncated.
        String zipFilePath = FileUtils.cleanString(zipPath + File.separator + defaultAppPackageName + ".zip");
        Path customZipPath = Paths.get(zipFilePath);
        // try-with-resources finishes and closes the archive even when compressZipFile throws; IO
        // errors become KDBizException.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(customZipPath))) {
            compressZipFile(files, out, zipNames);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * dm压缩包
     *
     * @param zipName
     * @param localPath
     * @param fileList
     */
    public static void zipFiles(String zipName, String localPath, List<File> fileList) {
        // Packs localPath/metadata, if it exists, plus the extra files into
        // localPath/<zipName>.zip. The empty pathSign passed to zipFile means entries are named
        // only from the datamodel, jar and resource markers.
        JSONArray files = new JSONArray();
        localPath = checkFilePath(localPath);
        String metadataPath = FileUtils.cleanString(localPath + File.separator + "metadata");
        File metadataFile = new File(metadataPath);
        if (metadataFile.exists()) {
            files.add(metadataPath);
        }
        // 追加额外传入的文件
        if (fileList != null && fileList.size() > 0) {
            for (File file : fileList) {
                try {
                    // A file whose canonical path cannot be read is logged and left out instead of
                    // stopping the archive.
                    files.add(file.getCanonicalPath());
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }

        // The archive name is built from localPath after checkFilePath has replaced "../" with
        // "#".
        String zipFilePath = FileUtils.cleanString(localPath + File.separator + zipName + ".zip");

        Path customZipPath = Paths.get(zipFilePath);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(customZipPath))) {
            // The empty pathSign selects the resource-marker branch in zipFile rather than the
            // webapp/json branch.
            zipFile(files, out, "");
        } catch (IOException e) {
            logger.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Adds files to an open zip stream, recursing into directories with the same pathSign. A file
     * gets an entry only when a marker is found in its canonical path to cut the entry name; files
     * with no marker are skipped without notice. Later marker checks override earlier ones.
     */
    public static void zipFile(JSONArray files, ZipOutputStream out, String pathSign) {
        for (int i = 0; i < files.size(); i++) {
            File file = new File((String) files.get(i));
            if (file.isDirectory()) {
                File[] listFiles = file.listFiles();
                JSONArray tempFiles = new JSONArray();
                for (File tempFile : listFiles) {
                    try {
                        // Children are stored as canonical paths, so the recursion sees resolved
                        // absolute paths.
                        tempFiles.add(tempFile.getCanonicalPath());
                    } catch (IOException e) {
                        logger.error(e);
                    }
                }
                // Subdirectories are flattened by recursion; the zip holds no directory entries,
                // only files whose names include their folders.
                zipFile(tempFiles, out, pathSign);
            } else {
                String path = null;
                try {
                    // The canonical path resolves "." and ".." segments and links, so markers are
                    // searched in the real absolute path.
                    path = file.getCanonicalPath();
                } catch (IOException e) {
                    logger.error(e);
                }
                Path zipFilePath = Paths.get(path);
                String fileName = file.getName();
                int t = -1;
                if (path != null) {
                    // A "datamodel" folder makes the entry start there. Example:
                    // "/tmp/x/datamodel/a.dym" becomes "datamodel/a.dym".
                    if (path.contains("datamodel")) {
                        t = path.indexOf("datamodel");
                    }

                    //应用含有 数据包
                    if (path.contains("jar") && path.endsWith(".zip") && !fileName.contains("jar")) {
                        // A zip file under a jar folder, whose own name does not contain "jar",
                        // starts its entry at the first "jar" in the path. Example:
                        // "/out/jar/lib.zip" becomes "jar/lib.zip". indexOf takes the first
                        // occurrence, which can be inside a parent folder name.
                        t = path.indexOf("jar");
                    }
                    if (StringUtils.isNotBlank(pathSign)) {
                        // With a pathSign, non-JSON files under it are named from "webapp", and
                        // JSON files from the pathSign itself. Example: pathSign "meta" and
                        // "/w/webapp/meta/x.js" gives "webapp/meta/x.js"; if "webapp" is absent, t
                        // becomes -1 and the file is skipped.
                        if (path.contains(pathSign) && !path.contains(JSONTYPE)) {
                            t = path.indexOf("webapp");
                        } else if (path.contains(JSONTYPE)) {
                            t = path.indexOf(pathSign);
                        }
                    } else {
                        // Without a pathSign, zip files under custom or uploadsource folders are
                        // named from "resource". Example: "/p/resource/custom/a.zip" becomes
                        // "resource/custom/a.zip".
                        if ((path.contains(CUSTOM) || path.contains(UPLOADSOURCE))
                                && path.endsWith(".zip") && !fileName.contains(CUSTOM) && !fileName.contains(UPLOADSOURCE)) {
                            t = path.indexOf(RESOURCE);
                        }
                    }

                    // t == -1 means no marker matched, and the file is not added.
                    if (t != -1) {
                        // 获取资源的相对路径
                        if (path.endsWith(JSONTYPE)) {
                            // Drops pathSign and the following separator. For example, with
                            // pathSign "meta", ".../meta/a/x.json" becomes "a/x.json". With an
                            // empty pathSign the name starts at the marker found above.
                            path = path.substring(StringUtils.isBlank(pathSign) ? t : t + pathSign.length() + 1, path.length());
                        } else {
                            // Non-JSON files keep the marker folder itself as the first part of
                            // the entry name.
                            path = path.substring(t, path.length());
                        }
                        // 系统是Linux环境 需要把\\转成/
                        if (path.contains("\\")) {
                            // Zip entry names use '/', so backslash separators from a Windows
                            // canonical path are converted here.
                            path = path.replace('\\', '/');
                        }

                        // Copies the file in 1 KB blocks. Any failure, including a duplicate entry
                        // name, is logged and rethrown as KDBizException, which ends the whole
                        // archive.
                        try (BufferedInputStream in = new BufferedInputStream(Files.newInputStream(zipFilePath));) {
                            ZipEntry entry = new ZipEntry(path);
                            // DEFLATED entries do not need size or CRC set in advance, unlike
                            // STORED entries.
                            entry.setMethod(ZipEntry.DEFLATED);
                            out.putNextEntry(entry);
                            int n = 0;
                            byte[] buf = new byte[1024];
                            while ((n = in.read(buf)) != -1) {
                                out.write(buf, 0, n);
                            }
                            out.closeEntry();
                        } catch (Exception exception) {
                            logger.error(exception);
                            throw new KDBizException(exception.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Top-level packer for zipFiles(List, ...). Directories are handed to zipFile with an empty
     * pathSign. Plain files are named from their own file name (kdpkgs.xml, errorInfo.txt,
     * appInfo.xml), or as dm/<name>.zip for the data model archives; files matching none of these
     * are skipped.
     */
    private static void compressZipFile(JSONArray files, ZipOutputStream out, List<String> zipNames) {
        for (int i = 0; i < files.size(); i++) {
            File file = new File((String) files.get(i));
            if (file.isDirectory()) {
                File[] listFiles = file.listFiles();
                JSONArray tempFiles = new JSONArray();
                for (File tempFile : listFiles) {
                    try {
                        tempFiles.add(tempFile.getCanonicalPath());
                    } catch (IOException e) {
                        logger.error(e);
                    }
                }
                // The jar, resource/custom and resource/uploadsource folders get their entry names
                // from zipFile's jar and resource markers.
                zipFile(tempFiles, out, "");
            } else {
                String path = null;
                try {
                    path = file.getCanonicalPath();
                } catch (IOException e) {
                    logger.error(e);
                }
                if (path != null) {
                    Path zipPath = Paths.get(path);
                    int t = -1;
                    // Each check can override the previous one; the last matching name decides
                    // where the entry name starts.
                    if (path.contains(KDPKGS)) {
                        t = path.indexOf(KDPKGS);
                    }
                    if (path.contains(ERRORINFO)) {
                        t = path.indexOf(ERRORINFO);
                    }
                    if (path.contains(APPINFOXML)) {
                        t = path.indexOf(APPINFOXML);
                    }
                    // For zip files each name in zipNames is tried; when several match, the last
                    // matching name in the list sets t.
                    if (path.endsWith(".zip")) {
                        for (String zipName : zipNames) {
                            if (path.endsWith(zipName + ".zip")) {
                                t = path.indexOf(zipName + ".zip");
                            }
                        }
                    }

                    if (t != -1) {
                        if (path.endsWith(".zip")) {
                            // t - 3 reaches back over the three characters before the zip name,
                            // the "dm" folder and its separator. Example: "/out/dm/app1.zip" with
                            // name "app1" gives t at "app1.zip" and the entry "dm/app1.zip".
                            path = path.substring(t - 3, path.length());
                        } else {
                            // Top-level XML and text files become root entries, e.g.
                            // "/out/kdpkgs.xml" gives "kdpkgs.xml".
                            path = path.substring(t, path.length());
                        }

                        // Same copy loop as zipFile; any failure is logged and rethrown as
                        // KDBizException.
                        try (BufferedInputStream in = new BufferedInputStream(Files.newInputStream(zipPath));) {
                            ZipEntry entry = new ZipEntry(path);
                            entry.setMethod(ZipEntry.DEFLATED);
                            out.putNextEntry(entry);
                            int n = 0;
                            byte[] buf = new byte[1024];
                            while ((n = in.read(buf)) != -1) {
                                out.write(buf, 0, n);
                            }
                            out.closeEntry();
                        } catch (Exception exception) {
                            logger.error(exception);
                            throw new KDBizException(exception.getMessage());
                        }
                    }

                }
            }

        }
    }

    /**
     * 递归遍历文件夹
     *
     * @param path
     * @param fileList
     * @return
     */
    public static List<String> recursiveFiles(String path, List<String> fileList) {
        // Appends the canonical path of every regular file under path into fileList, depth first
        // in listFiles order, and returns fileList. A missing, unreadable or empty top-level
        // directory returns Collections.emptyList() instead of the list passed in.
        String checkPath = checkFilePath(path);
        String filePath = FileUtils.cleanString(checkPath);
        File file = new File(filePath);
        File[] files = file.listFiles();
        if (files == null || files.length == 0) {
            // In a recursive call this return value is ignored, so an empty subdirectory simply
            // adds nothing.
            return Collections.emptyList();
        }
        for (File f : files) {
            String canonicalPath = null;
            try {
                canonicalPath = f.getCanonicalPath();
            } catch (IOException e) {
                logger.error(e);
            }
            if (f.isDirectory()) {
                // Recursion fills the same list in place; its return value is not needed.
                recursiveFiles(canonicalPath, fileList);
            } else if (f.isFile()) {
                // Entries that are neither directories nor regular files are skipped.
                fileList.add(canonicalPath);
            }
        }
        return fileList;
    }

    /**
     * 解压单个压缩包
     *
     * @param zipFileName
     * @param unZipResult
     * @return
     */
    public static String unZipSingleFile(String zipFileName, JSONObject unZipResult) {
        // 转换文件到File对象
        File file = new File(zipFileName);
        // 文件不存在的处理
        if (!file.exists()) {
            // A file that does not exist puts a localized error under "error" in unZipResult and
            // returns "". Callers tell success from failure by the empty return and the error key.
            String msg = String.format(ResManager.loadKDString("无法读取需导入的文件 %s。", "DevportalUtil_70", BOS_DEVPORTAL_PLUGIN), zipFileName);
            unZipResult.put(KEY_ERROR, msg);
            return "";
        }
        // The extension check is case-sensitive, so "a.ZIP" is refused.
        if (!zipFileName.endsWith(".zip")) {
            unZipResult.put(KEY_ERROR, ResManager.loadKDString("导入的文件应该是zip文件。", "DevportalUtil_71", BOS_DEVPORTAL_PLUGIN));
            return "";
        }
        //获取父目录
        String filePath = file.getParent();
        // Every entry must resolve inside this absolute parent directory; filePath, the raw parent
        // string, is what the method returns on success.
        File baseDir = file.getAbsoluteFile().getParentFile();

        Path path = Paths.get(checkFilePath(zipFileName));
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(path))) {
            ZipEntry entry = null;
            // Directory entries are created as folders; file entries are written below filePath
            // using the entry's name as a relative path.
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    String name = entry.getName();
                    // Drops the trailing "/" that marks a directory entry, so "dir/" becomes
                    // "dir".
                    name = name.substring(0, name.length() - 1);
                    //创建非压缩文件夹
                    File entryFile = new File(FileUtils.cleanString(filePath + File.separator + name));
                    // The check runs before mkdirs, so no folder is created outside the base
                    // directory.
                    ensureInsideDir(baseDir, entryFile, entry.getName());
                    entryFile.mkdirs();
                } else {
                    String childFilePath = FileUtils.cleanString(filePath + File.separator + entry.getName());
                    File child = new File(childFilePath);
                    // Checked before the canonical path is taken and before any parent folders are
                    // created.
                    ensureInsideDir(baseDir, child, entry.getName());
                    String childPath = child.getCanonicalPath();
                    // Only the parent-folder creation below uses this slash-converted File; the
                    // write target is rebuilt from childFilePath further down.
                    if (childPath.contains("\\")) {
                        childPath = childPath.replace('\\', '/');
                        child = new File(FileUtils.cleanString(childPath));
                    }
                    if (!child.getParentFile().exists()) {
                        child.getParentFile().mkdirs();
                    }

                    String checkChildFilePath = FileUtils.cleanString(childFilePath);
                    // Checks again on the exact path that is opened, after checkFilePath has
                    // turned "../" into "#".
                    ensureInsideDir(baseDir, new File(checkFilePath(checkChildFilePath)), entry.getName());
                    Path targetPath = Paths.get(checkFilePath(checkChildFilePath));
                    // An existing file with the entry's name is truncated and overwritten.
                    try (OutputStream outputStream = Files.newOutputStream(targetPath); BufferedOutputStream out1 = new BufferedOutputStream(outputStream);) {
                        int n = 0;
                        byte[] buf = new byte[1024];
                        //输出到文件
                        while ((n = in.read(buf)) != -1) {
                            out1.write(buf, 0, n);
                        }
                        // Closing the entry positions the stream for the next getNextEntry call.
                        in.closeEntry();
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e);
            String msg = String.format(ResManager.loadKDString("导入时出错: %s", "DevportalUtil_72", BOS_DEVPORTAL_PLUGIN), e.getMessage());
            unZipResult.put(KEY_ERROR, msg);
            return "";
        }
        return filePath;
    }

    /**
     * Compares canonical paths: the target passes when it equals the base or starts with the base
     * plus a separator. Example with base "/data/in": "/data/in/a/b.xml" passes, "/data/inx/b.xml"
     * fails because the prefix includes the separator, and "/data/in/../x" resolves to "/data/x"
     * and fails.
     */
    private static void ensureInsideDir(File baseDir, File target, String entryName) throws IOException {
        String base = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Avoids a doubled separator when the base is a filesystem root such as "/".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!targetPath.equals(base) && !targetPath.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target dir: " + entryName);
        }
    }

    /**
     * 获取云
     *
     * @param bizcloudid 云ID
     * @return
     */
    public static String getBizCloudNameById(String bizcloudid) {
        // The existence check lets an unknown id return "" instead of loading nothing.
        boolean flag = QueryServiceHelper.exists("bos_devportal_bizcloud", bizcloudid);
        if (flag) {
            // Loads only the name field; getString returns the localized name's string form as
            // stored in that field.
            DynamicObject bizCloud = BusinessDataServiceHelper.loadSingle(bizcloudid, "bos_devportal_bizcloud", "name");
            return bizCloud.getString("name");
        }
        return "";
    }

    /**
     * 获取当前应用的名称
     */
    public static String getBizAppNameById(String bizAppId) {
        // Returns the app name in the current locale from the cached app metadata.
        return AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false).getName().getLocaleValue();
    }

    /**
     * 获取功能分组的名称
     */
    public static String getBizUnitNameById(String bizAppId, String bizUnitId) {
        // Looks the function group up inside the app's metadata and returns its name in the
        // current locale.
        AppFunctionPacketElement unitObject = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
        return unitObject.getName().getLocaleValue();
    }

    /**
     * 获取功能分组的类型
     */
    public static String getBizUnitTypeById(String bizAppId, String bizUnitId) {
        // Returns the group's type string, which getUnitListData also sends to the client as
        // unittype.
        AppFunctionPacketElement unitObject = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
        return unitObject.getType();
    }

    /**
     * 单据跳转到单据设计器
     *
     * @param view
     * @param entityId 元数据Id
     */
    public static void gotoEntityDesigner(IFormView view, String entityId) {
        // 跳转前的权限判断
        boolean hasPermission = AppUtils.checkPagePermission("bos_devn_appdetail", "4715a0df000000ac");
        // Permission is checked against bos_devn_appdetail with a fixed permission item id;
        // without it a message is shown and nothing opens.
        if (!hasPermission) {
            view.showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。", "DevportalUtil_4",
                    "bos_devportal_bizapp"));
            return;
        }
        //根据表单id 找对应的应用id，功能分组id
        QFilter qFormId = new QFilter("form", "=", entityId);
        // The page must belong to a function group through a bos_devportal_unitrelform row; with
        // no row, a tip shows the page number and the method stops.
        DynamicObject pageRelInfo = QueryServiceHelper.queryOne("bos_devportal_unitrelform", BIZAPP + "," + BIZUNIT, new QFilter[]{qFormId});
        if (StringUtils.isBlank(pageRelInfo)) {
            String number = MetadataDao.getNumberById(entityId);
            view.showTipNotification(ResManager.loadKDString("页面跳转失败，编码为【%s】的页面不属于任何功能分组。",
                    "DevportalUtil_5", "bos_devportal_bizapp", number));
            return;
        }
        // Only the app id of the relation is passed on; the first matching row is used if several
        // exist.
        String appId = pageRelInfo.getString(BIZAPP);
        // Number and model type for the designer come from the cached bos_formmeta record.
        DynamicObject pageInfo = BusinessDataServiceHelper.loadSingleFromCache(entityId, "bos_formmeta");

        // 设置跳转参数
        FormShowParameter showParameter = new FormShowParameter();
        // Opens the business object designer in a new window in edit status, passing the entity
        // id, number, app id, model type and the current domain model version.
        showParameter.setFormId("bos_devpn_businessobj");
        showParameter.setCustomParam("entityId", entityId);
        showParameter.setCustomParam(NUMBER, pageInfo.get(NUMBER));
        showParameter.setCustomParam(BIZAPPID, appId);
        showParameter.setClientParam(MODELTYPE, pageInfo.get(MODELTYPE));
        showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        showParameter.setClientParam("modelver", DomainModelType.getVersion());
        showParameter.setStatus(OperationStatus.EDIT);
        // 当前界面显示
        view.showForm(showParameter);
    }

    /**
     * 新建页面的入口
     *
     * @param view
     * @param id
     * @param pageNumber
     */
    public static void gotoPageDesinger(IFormView view, String id, String pageNumber) {
        // 跳转前的权限判断
        boolean hasPermission = AppUtils.checkPagePermission(pageNumber, "4715a0df000000ac");
        // Same flow as gotoEntityDesigner, but permission is checked against the page's own number
        // and the ide_formdesigner form is opened, with no operation status set.
        if (!hasPermission) {
            view.showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。", "DevportalUtil_4",
                    "bos_devportal_bizapp"));
            return;
        }
        //根据表单id 找对应的应用id，功能分组id
        QFilter qFormId = new QFilter("form", "=", id);
        // Pages with no function group relation cannot be opened; the tip names the page number.
        DynamicObject pageRelInfo = QueryServiceHelper.queryOne("bos_devportal_unitrelform", BIZAPP + "," + BIZUNIT, new QFilter[]{qFormId});
        if (StringUtils.isBlank(pageRelInfo)) {
            view.showTipNotification(ResManager.loadKDString("页面跳转失败，编码为【%s】的页面不属于任何功能分组。",
                    "DevportalUtil_5", "bos_devportal_bizapp", MetadataDao.getNumberById(id)));
            return;
        }
        String appId = pageRelInfo.getString(BIZAPP);
        DynamicObject pageInfo = BusinessDataServiceHelper.loadSingleFromCache(id, "bos_formmeta");

        // 设置跳转参数
        FormShowParameter parameter = new FormShowParameter();
        // The designer receives the id, number, app id, model type and model version, the same
        // keys the other designer entries use.
        parameter.setFormId("ide_formdesigner");
        parameter.setCustomParam("id", id);
        parameter.setCustomParam(NUMBER, pageInfo.get(NUMBER));
        parameter.setCustomParam(BIZAPPID, appId);
        parameter.setClientParam(MODELTYPE, pageInfo.get(MODELTYPE));
        parameter.setClientParam("modelver", DomainModelType.getVersion());
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        // 当前界面显示
        view.showForm(parameter);
    }

    /**
     * 新建页面的入口
     *
     * @param view
     * @param id
     * @param pageNumber
     */
    public static void gotoNewPageDesinger(IFormView view, String id, String pageNumber) {
        // 跳转前的权限判断
        boolean hasPermission = AppUtils.checkPagePermission(pageNumber, "4715a0df000000ac");
        // Same checks as gotoPageDesinger; differs only in opening bos_devpn_formdesign.
        if (!hasPermission) {
            view.showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。", "DevportalUtil_4",
                    "bos_devportal_bizapp"));
            return;
        }
        //根据表单id 找对应的应用id，功能分组id
        QFilter qFormId = new QFilter("form", "=", id);
        // A form that belongs to no function group stops here with a tip.
        DynamicObject pageRelInfo = QueryServiceHelper.queryOne("bos_devportal_unitrelform", BIZAPP + "," + BIZUNIT, new QFilter[]{qFormId});
        if (StringUtils.isBlank(pageRelInfo)) {
            view.showTipNotification(ResManager.loadKDString("页面跳转失败，编码为【%s】的页面不属于任何功能分组。",
                    "DevportalUtil_5", "bos_devportal_bizapp", MetadataDao.getNumberById(id)));
            return;
        }
        String appId = pageRelInfo.getString(BIZAPP);
        DynamicObject pageInfo = BusinessDataServiceHelper.loadSingleFromCache(id, "bos_formmeta");

        // 设置跳转参数
        FormShowParameter parameter = new FormShowParameter();
        // Parameters match gotoPageDesinger, so both designers receive the same keys.
        parameter.setFormId("bos_devpn_formdesign");
        parameter.setCustomParam("id", id);
        parameter.setCustomParam(NUMBER, pageInfo.get(NUMBER));
        parameter.setCustomParam(BIZAPPID, appId);
        parameter.setClientParam(MODELTYPE, pageInfo.get(MODELTYPE));
        // 设置横切模型版本
        parameter.setClientParam("modelver", DomainModelType.getVersion());
        // 设置表单作为窗口
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        // 当前界面显示
        view.showForm(parameter);

    }

    /**
     * Returns the largest sequence among root groups (blank parent id) when flag is true, or among
     * child groups when false, and 0 when that set is empty. Example: root seqs [3, 1, 2] sort to
     * [1, 2, 3] and give 3.
     */
    public static int getMaxUnitSeq(String bizAppId, boolean flag) {
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        List<AppFunctionPacketElement> funcEles = appMetadata.getAppFunctionPackets();
        List<Integer> parentSeqList = new ArrayList<>();
        List<Integer> childSeqList = new ArrayList<>();
        for (AppFunctionPacketElement funcEle : funcEles) {
            String funcParentId = funcEle.getParentId();
            Integer functionSeq = funcEle.getSeq();
            // Groups are split by whether a parent id is present; a parent id of spaces counts as
            // blank.
            if (StringUtils.isNotBlank(funcParentId)) {
                childSeqList.add(functionSeq);
            } else {
                parentSeqList.add(functionSeq);
            }
        }
        if (flag) {
            if (parentSeqList.size() > 0) {
                // 先排序
                Collections.sort(parentSeqList);
                //获取最大值
                return parentSeqList.get(parentSeqList.size() - 1);
            } else {
                return 0;
            }
        } else {
            if (childSeqList.size() > 0) {
                // 先排序
                Collections.sort(childSeqList);
                //获取最大值
                return childSeqList.get(childSeqList.size() - 1);
            } else {
                return 0;
            }
        }

    }

    /**
     * 导出应用下的元数据
     *
     * @param bizAppId
     * @param exportPath
     * @param sourceType
     */
    public static void expAppMetadata(String bizAppId, String exportPath, String sourceType) {
        // Writes the app's first deploy file, then language files: zh_CN.appx always, others only
        // for an EXPORT_APP export of an app not owned by the platform ISV. Unlike expFormMetadata
        // there is no catch here, so exceptions reach the caller unchanged; an empty list writes
        // nothing.
        List<DeployFile> list = AppMetaServiceHelper.getAppDeployFile(bizAppId);
        if (list.size() > 0) {
            // The owner ISV is read from the app metadata service by app id.
            String appIsv = AppMetaServiceHelper.getIsvByAppId(bizAppId);
            //文件内容
            String dymMeta = list.get(0).getFileContent();
            //文件名称
            String dymFileName = list.get(0).getFileName();
            saveMetaFile(dymMeta, dymFileName, exportPath);
            for (int i = 1, len = list.size(); i < len; i++) {
                String dymLangFileName = list.get(i).getFileName();
                String dymLangMeta = list.get(i).getFileContent();
                if (dymLangFileName.endsWith("zh_CN.appx")) {
                    saveMetaFile(dymLangMeta, dymLangFileName, exportPath);
                } else if (EXPORT_APP.equals(sourceType) && !ORITENENTISV.equals(appIsv)) {
                    saveMetaFile(dymLangMeta, dymLangFileName, exportPath);
                }
            }
        }
    }

    public static void expCloudMetadata(String cloudId, String exportPath, String sourceType) {
        // Same rules for a cloud: the first file is always written, zh_CN.cldx always, other
        // languages only for EXPORT_CLOUD on a cloud not owned by the platform ISV.
        List<DeployFile> list = MetadataDao.getCloudDeployFile(cloudId);
        if (list.size() > 0) {
            // The cloud ISV comes from the cached bos_devportal_bizcloud record.
            String cloudIsv = BusinessDataServiceHelper.loadSingleFromCache(cloudId, "bos_devportal_bizcloud", "isv").getString("isv");
            //文件内容
            String dymMeta = list.get(0).getFileContent();
            //文件名称
            String dymFileName = list.get(0).getFileName();
            saveMetaFile(dymMeta, dymFileName, exportPath);
            for (int i = 1, len = list.size(); i < len; i++) {
                String dymLangFileName = list.get(i).getFileName();
                String dymLangMeta = list.get(i).getFileContent();
                if (dymLangFileName.endsWith("zh_CN.cldx")) {
                    saveMetaFile(dymLangMeta, dymLangFileName, exportPath);
                } else if (EXPORT_CLOUD.equals(sourceType) && !ORITENENTISV.equals(cloudIsv)) {
                    saveMetaFile(dymLangMeta, dymLangFileName, exportPath);
                }
            }
        }
    }

    /**
     * 获取功能分组元数据
     *
     * @param bizAppId
     * @return
     */
    public static JSONArray getUnitListData(String bizAppId) {
        // Builds one flat JSON object per function group of the app, in metadata order. Hierarchy
        // is expressed only through parentid, and children is left empty. A null app metadata
        // gives an empty array.
        JSONArray array = new JSONArray();
        final AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        if (appMetadata != null) {
            String appType = appMetadata.getDevType();
            // Computed once for all groups, since it depends only on the environment.
            String codeManagerType = getCodeManageType();
            for (AppFunctionPacketElement funcPacket : appMetadata.getAppFunctionPackets()) {
                JSONObject jsonObject = new JSONObject();
                String unitId = funcPacket.getId();
                jsonObject.put("id", unitId);
                // seq, number, name and description come from the group; name is in the current
                // locale.
                jsonObject.put("seq", funcPacket.getSeq());
                jsonObject.put("number", funcPacket.getNumber());
                jsonObject.put("name", funcPacket.getName().getLocaleValue());
                jsonObject.put(DESCRIPTION, funcPacket.getDescription());
                jsonObject.put(BIZAPPID, appMetadata.getId());
                jsonObject.put(PARENTID, funcPacket.getParentId());
                //ButtonType1 = 1, // 根分组 在父分组处一个树节点
                //ButtonType2 = 2,// 子分组 在父分组处两个节点（分组树和元素树表示）
                //ButtonType3 = 3 // 页面分组 隶属于子分组
                jsonObject.put("unittype", funcPacket.getType());
                jsonObject.put("children", new JSONArray());
                // Every row also carries the app's devtype, so the client can tell extension apps
                // without another call.
                jsonObject.put("apptype", appType);
                // 通过配置项判断页面下拉列表中是否展示SVN新建入口
                jsonObject.put(CODEMANAGE, codeManagerType);
                array.add(jsonObject);
            }
        }
        return array;
    }

    /**
     * 获取当前业务云下的所有应用信息
     *
     * @param bizCloudId
     * @return
     */
    public static JSONArray getAppsInCloud(String bizCloudId) {
        // Loads the apps of one cloud ordered by sequence ascending and returns id, localized name
        // and number for each.
        JSONArray bizAppObjects = new JSONArray();
        QFilter q = new QFilter("bizcloud", "=", bizCloudId);
        QFilter[] filters = new QFilter[]{q};
        // Loads full objects rather than using a query, but only the three listed fields are
        // selected.
        DynamicObject[] appObjects = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,name,number", filters, SEQUENCE_ASC);
        for (int i = 0; i < appObjects.length; i++) {
            JSONObject app = new JSONObject();
            app.put("id", appObjects[i].getString("id"));
            app.put("name", appObjects[i].getLocaleString("name").getLocaleValue());
            app.put("number", appObjects[i].getString("number"));
            bizAppObjects.add(app);
        }
        return bizAppObjects;
    }

    /**
     * 定位单据或者单据分录【左侧应用树】位置
     * 切换到开发者界面
     * 切换页签
     * 切换【功能分组树】到指定节点，弹框选择左侧列表的数据源
     * 切换到单据或者单据分录界面，【页面列表树】定位到指定节点
     * 资源搜索应用树【资源过滤条件】
     *
     * @param arg
     * @param view
     */
    public static void locateResourcePos(JSONObject arg, IFormView view, String resourceType) {
        // Reads the target unit, page and app ids from the client argument.
        String bizUnitId = arg.getString("bizunitid");
        String bizPageId = arg.getString("bizpageid");
        String bizAppId = arg.getString(BIZAPPID);
        // The group list is loaded once and used both to find the target group and as the
        // REFRESH_UNIT_LIST payload.
        JSONArray unitItems = getUnitListData(bizAppId);
        JSONObject targetUnit = null;
        for (int i = 0; i < unitItems.size(); i++) {
            JSONObject unit = unitItems.getJSONObject(i);
            // The first group with a matching id wins. If none matches, a message is shown and the
            // method returns before any tab is switched.
            if (bizUnitId.equals(unit.getString("id"))) {
                targetUnit = unit;
                break;
            }
        }
        if (targetUnit == null) {
            view.showMessage(ResManager.loadKDString("当前页面所属功能分组不存在，无法跳转。",
                    "DevportalUtil_6", "bos_devportal_bizapp"));
            return;
        }

        // Loaded again from cache to read the app number for the tab key.
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);

        //切换IDE界面
        changeTabToDev(arg, view, appMetadata);

        String bizAppNumber = appMetadata.getNumber();
        // Same tab key as changeTabToDev and OpenAppTab: app number followed by the parent view's
        // page id. Example: number "demo" and parent page "abc" give "demoabc".
        String appPageID = bizAppNumber + view.getParentView().getPageId();
        //切换数据源类型
        JSONObject dataSource = new JSONObject();
        // The resource type becomes the data source type of the app tab, e.g. "page".
        dataSource.put("type", resourceType);
        view.getView(appPageID).getService(IClientViewProxy.class)
                .addAction("CHANGE_DATASOURCETYPE", dataSource);

        //刷新功能分组树数据源
        view.getView(appPageID).getService(IClientViewProxy.class).addAction("REFRESH_UNIT_LIST", unitItems);

        //初始化页面列表树到指定节点
        JSONObject data = new JSONObject();
        // Three actions share one data object carrying the selected group's id, name and type.
        data.put("selectedUnit", bizUnitId);
        data.put("selectedUnitName", targetUnit.getString("name"));
        data.put("selectedUnitType", targetUnit.getString("unittype"));
        view.getView(appPageID).getService(IClientViewProxy.class).addAction("INIT_SELECTEDUNITID", data);
        view.getView(appPageID).getService(IClientViewProxy.class).addAction("INIT_SELECTEDUNITNAME", data);
        view.getView(appPageID).getService(IClientViewProxy.class).addAction("INIT_SELECTEDUNITTYPE", data);

        // The page id is added after the group actions are queued.
        data.put("id", bizPageId);
        // Only for the page resource type: select the page, refresh the page list for the group
        // and locate the target row.
        if ("page".equals(resourceType)) {
            view.getView(appPageID).getService(IClientViewProxy.class).addAction("INIT_SELECTEDPAGE", data);
            //刷新页面列表数据
            JSONArray pageItems = getSelectedUnitPages(bizAppId, bizUnitId, null, null, null);
            view.getView(appPageID).getService(IClientViewProxy.class).addAction("REFRESH_PAGE_LIST", pageItems);
            view.getView(appPageID).getService(IClientViewProxy.class).addAction("INIT_LOCATEDTARGET", bizPageId);
        }

        //资源搜索应用树【资源过滤条件】
        view.getView(appPageID).getService(IClientViewProxy.class).addAction("RESET_RESOURCEFILTER", "");
        //发送菜单事件
        view.sendFormAction(view.getView(appPageID));
    }

    /**
     * 切换到开发者界面
     * 切换开发者页签
     *
     * @param arg
     * @param view
     * @param appMetadata
     */
    public static void changeTabToDev(JSONObject arg, IFormView view, AppMetadata appMetadata) {
        // A null argument shows an error notification and nothing else happens.
        if (arg == null) {
            view.showErrorNotification(ResManager.loadKDString("changeTabToDev方法接收前端数据传递异常。",
                    "DevportalUtil_7", "bos_devportal_bizapp"));
            return;
        }
        String bizAppId = arg.getString(BIZAPPID);
        String bizCloudId = arg.getString(BIZCLOUDID);
        // May be null; the value is passed to the new tab unchanged.
        Boolean isNeedGuide = arg.getBoolean("isneedguide");
        //未传云ID时取应用所属云
        if (StringUtils.isBlank(bizCloudId)) {
            // The argument's cloud id wins; the app's own cloud is used only when none was sent.
            bizCloudId = appMetadata.getBizCloudID();
        }
        String bizAppType = appMetadata.getDevType();
        String bizAppNumber = appMetadata.getNumber();
        String bizAppName = appMetadata.getName().getLocaleValue();
        // Same key scheme as locateResourcePos, so an already open tab is found and reused.
        String appPageID = bizAppNumber + view.getParentView().getPageId();
        IFormView childView = view.getView(appPageID);
        //扩展应用打开BOS_DEVP_DEVPMANAGER，其他应用打开页面列表
        if ("2".equals(bizAppType)) {
            // Apps of type "2" open BOS_DEVP_DEVPMANAGER and all others open the page list form.
            // If a tab with this key is already open, it is activated and its actions sent instead
            // of opening another.
            if (childView == null) {
                OpenAppTab(appPageID, bizAppId, bizAppName, "BOS_DEVP_DEVPMANAGER", bizCloudId, view, isNeedGuide);
            } else {
                childView.activate();
                view.sendFormAction(childView);
            }
        } else {
            if (childView == null) {
                OpenAppTab(appPageID, bizAppId, bizAppName, FORMNAME, bizCloudId, view, isNeedGuide);
            } else {
                childView.activate();
                view.sendFormAction(childView);
            }
        }
    }

    public static void OpenAppTab(String appPageID, String bizAppId, String bizAppName, String bizFormNumber, String bizCloudId, IFormView view, Boolean isNeedGuide) {
        // The tab is opened in the parent view, since the app list view itself is hosted there.
        IFormView parentView = view.getParentView();
        // The caller's page id is passed on as applistpageid so the opened tab can refer back to
        // the list.
        String appListPageId = view.getPageId();
        //打开新页签
        FormShowParameter bizAppManagerParameter = new FormShowParameter();
        // Targets the parent's "tabap" container as a new tab page.
        bizAppManagerParameter.getOpenStyle().setTargetKey("tabap");
        bizAppManagerParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        bizAppManagerParameter.setFormId(bizFormNumber);
        bizAppManagerParameter.setCaption(bizAppName);
        // Fixing the page id to appPageID is what later lets getView(appPageID) find this tab.
        bizAppManagerParameter.setPageId(appPageID);
        bizAppManagerParameter.setCustomParam("apppageid", appPageID);
        bizAppManagerParameter.setCustomParam(BIZAPPID, bizAppId);
        bizAppManagerParameter.setCustomParam(BIZCLOUDID, bizCloudId);
        bizAppManagerParameter.setCustomParam("isneedguide", isNeedGuide);
        bizAppManagerParameter.setCustomParam("applistpageid", appListPageId);
        parentView.showForm(bizAppManagerParameter);
        // Sends the parent's queued actions so the new tab opens within this request.
        view.sendFormAction(parentView);
    }

    public static List<ComboItem> getOrgFuncComboItems() {
        // Flattens every map returned by the org service: each key becomes a combo value and each
        // value its caption. Order follows the service list and each map's iteration order.
        List<ComboItem> orgItems = new ArrayList<>();
        List<Map<String, String>> orgInfoList = OrgUnitServiceHelper.getOrgBizSelectorList();
        for (Map<String, String> orgInfoMap : orgInfoList) {
            for (Map.Entry<String, String> orgInfo : orgInfoMap.entrySet()) {
                String orgNum = orgInfo.getKey();
                String orgName = orgInfo.getValue();
                orgItems.add(new ComboItem(new LocaleString(orgName), orgNum));
            }
        }
        return orgItems;
    }

    /**
     * 获取业务云对应的库名
     *
     * @param cloudNum
     * @return
     */
    public static List<ComboItem> getDBRouteComboItems(String cloudNum) {

        //获取云信息
        DynamicObject cloudObj = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizcloud", "number,isv",
                new QFilter[]{new QFilter("number", "=", cloudNum)});
        //当前租户和云都不是金蝶时，库必须是secd
        if (!acctIsvIsKingdee() && !ORITENENTISV.equals(cloudObj.getString("isv"))) {
            // The cloud number also becomes "secd" in the default label below.
            cloudNum = "secd";
        }
        // Route keys come from the MC service; with mc.server.url unset the list is empty.
        List<String> dbRouteKeys = getDBRoutesByCloudNumber(cloudNum);
        //兼容旧的数据
        cloudNum = cloudNum.toLowerCase();
        if (!dbRouteKeys.contains(cloudNum)) {
            dbRouteKeys.add(cloudNum);
        }
        List<ComboItem> dbRouteItem = new ArrayList<>(dbRouteKeys.size());
        for (String key : dbRouteKeys) {
            String name = key;
            // The route equal to the cloud number, after trim and ignoring case, is labelled as
            // the default. Example: cloud "FI" with routes [fi, fi_a] gives "Default(fi)"-style
            // text for fi (localized prefix plus ")") and plain "fi_a".
            if (key.trim().equalsIgnoreCase(cloudNum)) {
                name = ResManager.loadKDString("默认(", "DevportalUtil_24", "bos_devportal_bizapp") + cloudNum + ")";
            }
            dbRouteItem.add(new ComboItem(new LocaleString(name), key));
        }
        return dbRouteItem;
    }

    /**
     * 通过云编码从mc获取库路由集合
     *
     * @param cloudNumber 云编码
     * @return
     */
    public static List<String> getDBRoutesByCloudNumber(String cloudNumber) {
        // Posts {"cloud": cloudNumber} as JSON to <mc.server.url>/login/getdbroutebycloud and
        // collects the routeKey of each element in data. An unset host, a blank response or an
        // errorcode other than 100 or 101 gives an empty list; an IOException becomes
        // KDBizException.
        List<String> rt = new ArrayList<>();
        Map<String, String> header = new HashMap<>();
        header.put(CONTENT_TYPE, APPLICATION_JSONANDCHARSET);
        Map<String, Object> params = new HashMap<>();
        params.put("cloud", cloudNumber);
        String host = System.getProperty(MC_SERVER_URL);
        if (StringUtils.isNotBlank(host)) {
            try {
                String param = JSONUtils.toString(params);
                // HttpClientUtils.postjson returns the response body as a string.
                String sHttpResponse = HttpClientUtils.postjson(host + "/login/getdbroutebycloud", header, param);
                if (StringUtils.isNotBlank(sHttpResponse)) {
                    JSONObject resp = JSONObject.parseObject(sHttpResponse);
                    // Codes 100 and 101 are both accepted as success; data may still be absent,
                    // which leaves the list empty.
                    if (resp.getInteger(ERRORCODE) == 100 || resp.getInteger(ERRORCODE) == 101) {
                        JSONArray data = resp.getJSONArray("data");
                        if (data != null) {
                            for (int i = 0; i < data.size(); i++) {
                                JSONObject obj = (JSONObject) data.get(i);
                                rt.add(obj.getString("routeKey"));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                logger.error(e);
                throw new KDBizException(e.getMessage());
            }
        }

        return rt;
    }

    public static JSONArray getAppsInfoByCloudId(String bizCloudId, IFormView view) {
        // Filters apps by cloud and reuses getAppsInfoByFilters, which also applies the blacklist.
        QFilter q = new QFilter(BIZCLOUD, "=", bizCloudId);
        QFilter[] filters = new QFilter[]{q};
        return getAppsInfoByFilters(filters, view);
    }

    /**
     * 当前租户是不是资源开发商
     *
     * @param resIsv 资源ISV的编码
     * @return
     */
    public static boolean checkIsvPermission(String resIsv) {
        // True only when the tenant ISV id is non-null and equals resIsv exactly; the comparison
        // is case-sensitive.
        boolean ret = false;
        String acctIsv = ISVService.getISVInfo().getId();
        if (acctIsv != null && acctIsv.equals(resIsv)) {
            ret = true;
        }
        return ret;
    }

    public static boolean isExtendApp(String type) {
        // Type "2" is the app type the rest of the code treats as an extension app.
        return "2".equals(type);
    }

    public static boolean acctIsvIsKingdee() {
        // Exact, case-sensitive comparison with the platform ISV id.
        String acctIsv = ISVService.getISVInfo().getId();
        return ORITENENTISV.equals(acctIsv);
    }

    public static String autoIsvNumber(String number) {
        // 名称 编码默认为小写
        String isv = AppUtils.getDeveloperInfo();
        // Lower-cases with the English locale, so the result does not depend on the server's
        // default locale.
        number = number.toLowerCase(Locale.ENGLISH);
        return autoIsvNumber(number, isv);
    }

    public static String autoIsvNumber(String number, String isv) {
        // No prefix for a blank ISV, for the platform ISV in any case, or when the number already
        // starts with "<isv>_". Example: ISV "ABC" and "demo" give "abc_demo"; "abc_demo" stays as
        // it is. This overload does not lower-case the number itself.
        if (!ORITENENTISV.equalsIgnoreCase(isv) && StringUtils.isNotBlank(isv) && !number.startsWith(isv.toLowerCase(Locale.ENGLISH) + "_")) {
            number = isv.toLowerCase(Locale.ENGLISH) + "_" + number;
        }
        return number;
    }


    /**
     * 校验表单名称
     *
     * @param formName
     * @return
     */
    public static String autoFormName(String formName) {
        MetaDataUtil metaDataUtil = new MetaDataUtil();
        // When the name is taken, 1, 2, ... are appended until a free name is found. Example:
        // "Order" and "Order1" taken give "Order2".
        if (metaDataUtil.checkName(formName)) {
            int i = 0;
            String name = formName;
            while (metaDataUtil.checkName(name)) {
                ++i;
                name = formName + i;
            }
            formName = name;
        }
        return formName;
    }

    /**
     * 控制表单编码是否存在并作出相应调整
     *
     * @param formNumber
     * @param tag
     * @return
     */
    public static String autoFormNumber(String formNumber, String tag) {
        MetaDataUtil metaDataUtil = new MetaDataUtil();
        // Numbers of at most 25 characters get a counter suffix without another length check.
        // Example: "abc" taken gives "abc1".
        if (formNumber.length() <= 25) {
            if (metaDataUtil.checkNumber(formNumber)) {
                int i = 0;
                String number = formNumber;
                while (metaDataUtil.checkNumber(number)) {
                    ++i;
                    number = formNumber + i;
                }
                formNumber = number;
            }
        } else {
            //编码1+标签2+数字
            int tag_len = tag.length();
            // Longer numbers are cut to 25 minus the tag length and the tag appended. Example: a
            // 30-character number with tag "_x" keeps 23 characters plus "_x", 25 in all.
            formNumber = formNumber.substring(0, 25 - tag_len) + tag;
            int i = 0;
            while (metaDataUtil.checkNumber(formNumber)) {
                ++i;
                int i_len = String.valueOf(i).length();
                // Each retry trims the tail so the counter fits in 25 characters. With tag "_x": i
                // = 1 gives the first 22 characters plus "_x1"; i = 10 gives the first 21 plus
                // "_x10".
                formNumber = formNumber.substring(0, 25 - tag_len - i_len) + tag + i;
            }
        }
        return formNumber;
    }

    /**
     * 获取当前应用的版本号
     *
     * @param appNum 应用编码
     * @return
     */
    public static String getAppVerion(String appNum) {
        // Starts from the global DB version. For a non-blank number an existing app drops it to
        // "", and any non-blank stored app version replaces it. Result: the stored version if any;
        // "" for a known app without one; the global version for an unknown or blank number.
        String version = DBVersion.getVer();
        if (StringUtils.isNotBlank(appNum)) {
            QFilter filter = new QFilter("number", "=", appNum);
            if (QueryServiceHelper.exists("bos_devportal_bizapp", new QFilter[]{filter})) {
                version = "";
            }
            String appVer = DBVersion.getAppVer(appNum);
            if (StringUtils.isNotBlank(appVer)) {
                version = appVer;
            }
        }
        return version;
    }

    /**
     * get app version map
     *
     * @param appNumbers 应用编码
     * @return {appNum:verNum}
     */
    private static Map<String, String> getAppVersionMap(Set<String> appNumbers) {
        if (appNumbers.isEmpty()) {
            // An empty set returns an empty map without running a query.
            return new HashMap<>();
        }
        SqlBuilder sql = new SqlBuilder();
        // One query reads all stored versions with an IN list over the given numbers on the meta
        // route.
        sql.append("select fappid,fdbversion from T_BAS_APPVERSION", new Object[0]);
        sql.append("where", new Object[0]);
        sql.appendIn("fappid", appNumbers.toArray());
        Map<String, String> storedVersions = DB.query(DBRoute.meta, sql, rs -> {
            Map<String, String> m = new HashMap<>(10);
            // With duplicate rows for one app, the last row read wins.
            while (rs.next()) {
                m.put(rs.getString("fappid"), rs.getString("fdbversion"));
            }
            return m;
        });
        Map<String, String> map = new HashMap<>(appNumbers.size());
        // Numbers without a stored row get this fixed default.
        String value = "1.5.0";
        for (String number : appNumbers) {
            String version = storedVersions.get(number);
            if (version == null) {
                version = value;
            }
            map.put(number, version);
        }
        return map;
    }

    /**
     * 获取业务应用
     *
     * @param filters
     * @return
     */
    public static JSONArray getAppsInfoByFilters(QFilter[] filters, IFormView view) {
        // Builds the app cards for the client. Apps come from cache in sequence order with
        // blacklisted ids removed; versions for all apps are read in one query, and the user's
        // collected apps are read once up front.
        String selectFields = "id,sequence,number,name,description,version,visible,type,deploystatus,isv,bizcloud,image,backimage,masterid,industry,metadata";
        // Adds the run-mode blacklist condition on the id field to the caller's filters.
        filters = RunModeServiceHelper.getAppIdBlacklistFilters(filters, "id");
        Map<Object, DynamicObject> appQueryResult = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp",
                selectFields, filters, SEQUENCE_ASC);
        String tenantIsv = ISVService.getISVInfo().getId();
        List<String> collectApps = getCollectedApps();
        final String dbVersion = DBVersion.getVer();
        // The first pass only collects numbers so that getAppVersionMap runs a single query for
        // all apps.
        Set<String> appNumbers = new HashSet<>(appQueryResult.size());
        JSONArray appItemInfoArray = new JSONArray();
        for (Object obj : appQueryResult.keySet()) {
            DynamicObject appObject = appQueryResult.get(obj);
            String appNumber = appObject.getString(NUMBER);
            appNumbers.add(appNumber);
        }
        Map<String, String> appVersionMap = getAppVersionMap(appNumbers);
        for (Object obj : appQueryResult.keySet()) {
            DynamicObject appObject = appQueryResult.get(obj);
            JSONObject appItem = new JSONObject();
            String bizAppId = appObject.getString("id");
            String devType = appObject.getString("type");
            String masterId = appObject.getString(MASTERID);
            ILocaleString name = appObject.getLocaleString("name");
            String image = appObject.getString(IMAGE);
            String appNumber = appObject.getString(NUMBER);
            String version = dbVersion;
            // For a non-blank number the version comes from the map, which holds the stored value
            // or "1.5.0"; the app's own version field is used only if that result is blank.
            if (StringUtils.isNotBlank(appNumber)) {
                version = appVersionMap.get(appNumber);
            }
            if (StringUtils.isBlank(version)) {
                version = appObject.getString(VERSION);
            }
            // Industry name and short name are added only when the app references an industry.
            DynamicObject industry = appObject.getDynamicObject(INDUSTRY);
            if (industry != null) {
                String industryName = industry.getLocaleString("name").getLocaleValue();
                appItem.put(INDUSTRY, industryName);
                String industrySimpleName = industry.getLocaleString("simplename").getLocaleValue();
                appItem.put("industryshort", industrySimpleName);
            }

            // 针对扩展应用获取母应用的名称
            if ("2".equals(devType) && StringUtils.isNotBlank(masterId)) {
                // The master's name is looked up first in the same result map by masterId, then in
                // the app metadata cache; if neither finds it, the miss is logged and mastername
                // is left out.
                DynamicObject masterObj = appQueryResult.get(masterId);
                String masterName = "";
                if (masterObj != null) {
                    masterName = masterObj.getLocaleString("name").getLocaleValue();
                } else {
                    AppMetadata masterAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(masterId, false);
                    if (masterAppMeta != null) {
                        masterName = masterAppMeta.getName().getLocaleValue();
                    } else {
                        logger.info("appid=" + bizAppId + "appname" + name.getLocaleValue());
                    }
                }
                if (StringUtils.isNotBlank(masterName)) {
                    appItem.put("mastername", masterName);
                }
            }

            String appIsv = appObject.getString("isv");
            appItem.put("id", bizAppId);
            appItem.put("type", devType);
            appItem.put("isv", appIsv);
            appItem.put("seq", appObject.getString(SEQUENCE));
            appItem.put("name", name.getLocaleValue());
            appItem.put(NUMBER, appObject.getString(NUMBER));
            appItem.put(DESCRIPTION, appObject.getLocaleString(DESCRIPTION).getLocaleValue());
            appItem.put(VERSION, version);
            appItem.put(VISIBLE, appObject.getBoolean(VISIBLE));
            appItem.put(DEPLOYSTATUS, appObject.getString(DEPLOYSTATUS));
            String bizCloudId = appObject.getString("bizcloud_id");
            appItem.put(BIZCLOUDID, bizCloudId);
            appItem.put(IMAGE, image);
            appItem.put(BACKIMAGE, appObject.getString(BACKIMAGE));
            // 通过配置项判断应用列表中是否展示SVN新建入口
            appItem.put(CODEMANAGE, getCodeManageType());
            // Sent as 1 or 0 rather than a boolean.
            appItem.put("iscollected", collectApps.contains(bizAppId) ? 1 : 0);
            // Every card gets 0 here.
            appItem.put("countNumber", 0);
            // True when the app's ISV equals the tenant's, compared exactly.
            appItem.put("isowner", appIsv.equals(tenantIsv));
            appItemInfoArray.add(appItem);
        }

        return appItemInfoArray;
    }

    @Deprecated
    public static String getCodeManageType(DynamicObject dynamicObject) {
        // Deprecated overload; the argument is ignored and the result depends only on the
        // environment.
        return getCodeManageType();
    }

    public static String getCodeManageTypeByBizAppId(String bizAppId) {
        // The app id is ignored; every app gets the same value.
        return getCodeManageType();
    }

    public static String getCodeManageType() {
        // "git" or "svn" in a development environment, depending on the git setting; "none"
        // elsewhere.
        if (isDevelopEnv()) {
            return isGitManageType() ? "git" : "svn";
        }
        return "none";
    }


    public static JSONArray getCloudsInfo(IFormView view) {
        // The view argument is ignored.
        return getCloudsInfo();
    }

    /**
     * 获取业务云信息
     *
     * @return
     */
    public static JSONArray getCloudsInfo() {
        JSONArray cloudItemArray = new JSONArray();
        // A new formatter is created per call; dates are reduced to yyyy-MM-dd.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String selectFields = "id,sequence,number,name,description,version,type,visible,creater,createdate,modifier,modifydate,image,backimage,isv,industry";
        // Starts from no filters and adds only the cloud blacklist condition on id.
        QFilter[] filters = RunModeServiceHelper.getCloudIdBlacklistFilters(null, "id");
        Map<Object, DynamicObject> cloudObjects = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizcloud",
                selectFields, filters, SEQUENCE_ASC);
        // Computed once, since it does not depend on the cloud.
        String codeManagerType = getCodeManageType();

        for (Object obj : cloudObjects.keySet()) {
            DynamicObject cloudObject = cloudObjects.get(obj);
            JSONObject cloudItem = new JSONObject();
            cloudItem.put("id", cloudObject.getString("id"));
            cloudItem.put("seq", cloudObject.getString(SEQUENCE));
            cloudItem.put(NUMBER, cloudObject.getString(NUMBER));
            cloudItem.put("name", cloudObject.getLocaleString("name").getLocaleValue());
            cloudItem.put(DESCRIPTION, cloudObject.getLocaleString(DESCRIPTION).getLocaleValue());
            cloudItem.put(VERSION, cloudObject.getString(VERSION));
            cloudItem.put("type", cloudObject.getString("type"));
            cloudItem.put(VISIBLE, cloudObject.getBoolean(VISIBLE));
            cloudItem.put("creater", cloudObject.getString("creater"));
            // Dates are added only when present, so the keys can be absent from a cloud item.
            if (cloudObject.get(CREATEDATE) != null) {
                cloudItem.put(CREATEDATE, sdf.format(cloudObject.get(CREATEDATE)));
            }
            // The modifier is stored as the loaded value, unlike creater which is read as a
            // string.
            cloudItem.put("modifier", cloudObject.get("modifier"));
            if (cloudObject.get(MODIFYDATE) != null) {
                cloudItem.put(MODIFYDATE, sdf.format(cloudObject.get(MODIFYDATE)));
            }
            DynamicObject industry = cloudObject.getDynamicObject(INDUSTRY);
            if (industry != null) {
                String industrySimpleName = industry.getLocaleString("simplename").getLocaleValue();
                cloudItem.put("industryshort", industrySimpleName);
            }
            cloudItem.put(IMAGE, cloudObject.getString(IMAGE));
            cloudItem.put(BACKIMAGE, cloudObject.getString(BACKIMAGE));
            String cloudIsv = cloudObject.getString("isv");
            cloudItem.put("isv", cloudIsv);
            // Ownership is decided by an exact ISV match with the tenant.
            boolean isOwner = checkIsvPermission(cloudIsv);
            cloudItem.put("isowner", isOwner);
            // 通过配置项判断云下拉列表中是否展示SVN新建入口
            cloudItem.put(CODEMANAGE, codeManagerType);
            cloudItemArray.add(cloudItem);
        }

        return cloudItemArray;
    }

    /**
     * 删除应用的全部内容确认提示框
     *
     * @param bizAppId
     * @param bizAppNumber
     * @param bizAppName
     * @param jSessionId
     * @param view
     * @param plugin
     */
    public static void deleteAppConfirm(String bizAppId, String bizAppNumber, String bizAppName, String jSessionId,
                                        IFormView view, AbstractFormPlugin plugin) {
        // Runs checks in order and shows a tip at the first failure: a platform-owned app for a
        // non-platform tenant, an app not of type "2" whose deploy status is "2", existing
        // extension apps, apps that reference it, and an open tab. Only when all pass does the
        // modal confirmation open.
        String resIsv = AppUtils.getIsvByAppId(bizAppId);
        // Only apps owned by the platform ISV are refused here; apps of any other ISV pass this
        // check whatever the tenant.
        if (ORITENENTISV.equals(resIsv) && !checkIsvPermission(resIsv)) {
            view.showTipNotification(ResManager.loadKDString("当前开发商没有该资源权限。", "DevportalUtil_0", "bos_devportal_bizapp"));
            return;
        }

        DynamicObject appObject = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp", "type,deploystatus");
        String appType = appObject.getString("type");
        String deployStatus = appObject.getString(DEPLOYSTATUS);
        // Type "2" apps skip the deploy status check.
        if (!"2".equals(appType) && "2".equals(deployStatus)) {
            view.showTipNotification(ResManager.loadKDString("当前应用已启用，请先禁用应用再进行操作。",
                    "DevportalUtil_25", "bos_devportal_bizapp"));
            return;
        }

        // 判断该应用下是否存在扩展应用
        QFilter[] filters = new QFilter[]{new QFilter(PARENTID, "=", bizAppId)};
        // Extension apps are found through their parentid pointing at this app.
        boolean exists = QueryServiceHelper.exists("bos_devportal_bizapp", filters);
        if (exists) {
            view.showTipNotification(ResManager.loadKDString("当前应用存在扩展应用，请先删除扩展应用后再进行操作。",
                    "DevportalUtil_26", "bos_devportal_bizapp"));
            return;
        }
        QFilter[] filter = new QFilter[]{new QFilter("refapp", "=", bizAppId)};
        // refapp links from other apps also block deletion.
        boolean flag = QueryServiceHelper.exists("bos_devportal_bizapp", filter);
        if (flag) {
            //应用已被关联时提示先解除关联
            view.showTipNotification(ResManager.loadKDString("当前应用已被关联，请先解除关联关系后再进行操作。",
                    "DevportalUtil_27", "bos_devportal_bizapp"));
            return;
        }

        if (view.getParentView() != null) {
            // Same tab key as changeTabToDev; an open app tab blocks deletion.
            String appPageID = bizAppNumber + view.getParentView().getPageId();
            IFormView childView = view.getView(appPageID);
            if (childView != null) {
                //如果应用在页签内打开 提示 “当前应用已在页签中打开，请先关闭应用页签再进行操作。”
                view.showTipNotification(ResManager.loadKDString("当前应用已在页签中打开，请先关闭应用页签再进行操作。",
                        "DevportalUtil_28", "bos_devportal_bizapp"));
                return;
            }
        }


        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_delbizapp");
        // The caption is the localized "delete" text followed by the app name in quotes.
        parameter.setCaption(ResManager.loadKDString("删除", DEVPORTALUTIL_29,
                "bos_devportal_bizapp") + " \"" + bizAppName + "\"");
        parameter.setCustomParam(MESSAGE, ResManager.loadKDString("确定删除应用\"", "DevportalUtil_30",
                "bos_devportal_bizapp") + bizAppName + ResManager.loadKDString("\"的全部内容?", "DevportalUtil_31",
                "bos_devportal_bizapp"));
        parameter.setCustomParam(BIZAPPID, bizAppId);
        // The session id is forwarded to the dialog as jsessionid.
        parameter.setCustomParam("jsessionid", jSessionId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        //回调函数
        parameter.setCloseCallBack(new CloseCallBack(plugin, "deleteAllAPPCallBack"));
        view.showForm(parameter);
    }

    /**
     * 删除表单，同时删除关联关系和收藏，并将表单存入回收站
     */
    public static Map<String, Object> deletePage(String formId, String bizUnitId, Boolean isCollection, String bizAppId,
                                                 String bizAppType, String delType, String objectId) {
        // Deletes one form inside a required transaction: its function group relation, the current
        // user's shortcuts to it (in their own transaction), a recycle-bin copy, then the form
        // metadata. Any failure marks the outer transaction for rollback and puts the message in
        // the result. For an extension form the master's runtime metadata is cleared and rebuilt
        // afterwards, whatever the outcome.
        Map<String, Object> result = new HashMap<>();
        try (TXHandle tx = TX.required("mdl_BizPageListPlugin_deletePage")) {
            // Read before deletion because type and masterid are needed after the form is gone; a
            // failure here is outside the inner catch.
            DynamicObject pageObject = BusinessDataServiceHelper.loadSingleFromCache(formId, "bos_formmeta", "masterid,type");
            try {
                QFilter[] filters = null;
                // A null unit id removes the form's relation regardless of group, which is how
                // deleteAppSource calls it.
                if (bizUnitId != null) {
                    QFilter f1 = new QFilter(BIZUNIT, "=", bizUnitId);
                    QFilter f2 = new QFilter("form", "=", formId);
                    filters = new QFilter[]{f1, f2};
                } else {
                    QFilter f1 = new QFilter("form", "=", formId);
                    filters = new QFilter[]{f1};
                }
                // 删除关联关系
                DynamicObject dyc = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "id", filters);
                if (dyc != null) {
                    String pkId = dyc.getString("id");
                    String[] pkIds = {pkId};
                    // 获取实体类型
                    MainEntityType met = EntityMetadataCache.getDataEntityType("bos_devportal_unitrelform");
                    DeleteServiceHelper.delete(met, pkIds);
                    AppUtils.addLog(objectId, ResManager.loadKDString("删除", DEVPORTALUTIL_29, BOS_DEVPORTAL_PLUGIN), ResManager.loadKDString("删除表单和功能分组的关联关系", "DevportalUtil_73", BOS_DEVPORTAL_PLUGIN));
                }

                // Shortcuts are looked up only for the current request user.
                if (isCollection) {
                    QFilter f3 = new QFilter("user", "=", Long.valueOf(RequestContext.get().getUserId()));
                    QFilter f4 = new QFilter(BIZPAGE, "=", formId);
                    QFilter[] shortcutFilters = new QFilter[]{f3, f4};
                    DynamicObjectCollection shortcutCollection = QueryServiceHelper.query(BOS_DEVPORTAL_SHORTCUT, "id", shortcutFilters);
                    Iterator<DynamicObject> shortcutIter = shortcutCollection.iterator();
                    // The array is sized from the collection; a log entry is written for each
                    // shortcut found.
                    String[] shortcutIds = new String[shortcutCollection.size()];
                    int i = 0;
                    while (shortcutIter.hasNext()) {
                        String shortcutId = shortcutIter.next().getString("id");
                        shortcutIds[i] = shortcutId;
                        i++;
                        AppUtils.addLog(objectId, ResManager.loadKDString("删除", DEVPORTALUTIL_29, BOS_DEVPORTAL_PLUGIN), ResManager.loadKDString("删除表单的收藏", "DevportalUtil_74", BOS_DEVPORTAL_PLUGIN));
                    }
                    // requiresNew gives the shortcut delete its own transaction, so it commits or
                    // rolls back independently of the outer one. Its failure only adds a message
                    // and deletion goes on.
                    try (TXHandle h = TX.requiresNew("DevportalUtil.deleteShoutcut");) {
                        try {
                            // 获取实体类型
                            MainEntityType shortcutMet = EntityMetadataCache.getDataEntityType("bos_devportal_shortcut");
                            DeleteServiceHelper.delete(shortcutMet, shortcutIds);
                        } catch (Exception e2) {
                            logger.info(e2.getMessage(), e2);
                            h.markRollback();
                            result.put(MESSAGE, e2.getMessage());
                        }
                    }
                }
                // The recycle-bin copy is built and saved before the form is deleted, while its
                // content can still be read.
                DynamicObject obj = createRecycleBinFormData(formId, ResManager.loadKDString("在开发者门户中通过表单删除操作",
                        "DevportalUtil_75", BOS_DEVPORTAL_PLUGIN));
                //保存表单到回收站
                SaveServiceHelper.save(new DynamicObject[]{obj});
                AppUtils.addLog(objectId, ResManager.loadKDString("删除", DEVPORTALUTIL_29, BOS_DEVPORTAL_PLUGIN)
                        , ResManager.loadKDString("将删除的表单存入回收站！", "DevportalUtil_76", BOS_DEVPORTAL_PLUGIN));

                // 删除表单
                result = MetadataDao.delFormMetadata(formId);
                if (result.get(KEY_SUCCESS) != null) {
                    String returnInfo = "";
                    if (!(Boolean) result.get(KEY_SUCCESS)) {
                        if (result.get(MESSAGE) != null) {
                            returnInfo = (String) result.get(MESSAGE);
                        } else {
                            returnInfo = ResManager.loadKDString("元数据有依赖，删除失败。", "DevportalUtil_77",
                                    BOS_DEVPORTAL_PLUGIN);
                        }
                        // Throwing here lands in the catch below, which marks the outer
                        // transaction for rollback and undoes the work done in it.
                        throw new KDException(BosErrorCode.deleteFailed, returnInfo);
                    }
                }
                //删除表单成功，插入日志表
                AppUtils.addLog(objectId, ResManager.loadKDString("删除", DEVPORTALUTIL_29, BOS_DEVPORTAL_PLUGIN)
                        , ResManager.loadKDString("删除表单", "DevportalUtil_78", BOS_DEVPORTAL_PLUGIN));
            } catch (Exception exception) {
                // The exception is not rethrown; callers learn of the failure only through the
                // message key.
                tx.markRollback();
                logger.info(exception.getMessage(), exception);
                result.put(MESSAGE, exception.getMessage());
            }
            // Runs whether the delete succeeded or not.
            try {
                // 扩展表单删除后重建母表单的运行期元数据
                List<String> formIdList = new ArrayList<>();
                String devType = pageObject.getString("type");
                if ("2".equals(devType)) {
                    // formId is switched to the master form id before its runtime metadata is
                    // cleared and rebuilt.
                    formId = pageObject.getString(MASTERID);
                    formIdList.add(formId);
                    MetadataDao.clearSubRuntimeMeta(formIdList);
                    MetadataDao.rebuildRuntimeMetaById(formId);
                }
            } catch (Exception e1) {
                // A rebuild failure is logged and reported under rebuildruntimemeta without
                // affecting the delete result.
                logger.info(e1.getMessage(), e1);
                result.put("rebuildruntimemeta", ResManager.loadKDString("清理运行期元数据缓存存在异常。", "DevportalUtil_79",
                        BOS_DEVPORTAL_PLUGIN));
            }
        }
        return result;
    }

    /**
     * 全部删除
     *
     * @param bizAppId
     * @param bizAppNum
     * @param pageId
     * @param index
     * @param bizcloudid
     * @param view
     */
    public static void deleteAppSource(String bizAppId, String bizAppNum, String pageId, String index, String bizcloudid, IFormView view) {
        // 如果有单元测试 删掉
        String selectUnittestFields = "id";
        // Deletes an app's content in order: all its unit tests, its pages, then the scripts that
        // pass the delete check with recycle-bin copies. Then deleteAppChecking decides the
        // outcome. Only when nothing is left is the app itself copied to the recycle bin and
        // deleted; otherwise a modal lists what remains.
        QFilter unittestFilter = new QFilter(BIZAPPID, "=", bizAppId);
        QFilter[] unittestFilters = new QFilter[]{unittestFilter};
        DynamicObjectCollection docUnittests = QueryServiceHelper.query(IDE_UNIT_TEST_DETAIL, selectUnittestFields, unittestFilters);
        MainEntityType met = EntityMetadataCache.getDataEntityType(IDE_UNIT_TEST_DETAIL);
        List<String> unitTestIds = new ArrayList<>();
        for (DynamicObject dynamicObject : docUnittests) {
            unitTestIds.add(dynamicObject.getString("id"));
        }
        // Unit tests are removed without any ownership check.
        DeleteServiceHelper.delete(met, unitTestIds.toArray());

        AppUtils.addLog("bos_devportal_bizapp", ResManager.loadKDString("删除", DEVPORTALUTIL_29,
                "bos_devportal_bizapp"), ResManager.loadKDString("删除单元测试", "DevportalUtil_32", "bos_devportal_bizapp"));

        // 查询这个应用下的页面
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FBIZAPPID", Types.VARCHAR, bizAppId);
        // CHARINDEX gives 0 when FID does not occur in FENTITYID, so those rows come before rows
        // where it does; within each group, longer inherit paths come first. The order decides
        // which forms deletePage removes first.
        String sql = "SELECT FID FROM T_META_FORMDESIGN WHERE FBIZAPPID = ? ORDER BY CHARINDEX(FID, FENTITYID) ASC, LENGTH(FINHERITPATH) DESC";
        List<String> formPKs = null;
        try {
            formPKs = DB.query(DBRoute.meta, sql, params, new ResultSetHandler<List<String>>() {
                @Override
                public List<String> handle(ResultSet rs) throws SQLException {
                    List<String> list = new ArrayList<>(40);
                    while (rs.next()) {
                        list.add(rs.getString(1));
                    }
                    return list;
                }
            });
        } catch (Exception e) {
            logger.info(e.getMessage());
            String msg = String.format("error:%s;  sql:%s", e.getMessage(), sql);
            // Query errors are rethrown as KDException with the SQL error code and the SQL text in
            // the message.
            throw new KDException(e, BosErrorCode.sQL, msg);
        }
        if (formPKs != null) {
            QFilter bizFilter = new QFilter("bizapp", "=", bizAppId);
            QFilter[] filters = new QFilter[]{bizFilter};

            // 删除相关页面并写入日志
            long logId = DB.genGlobalLongId();
            for (String id : formPKs) {
                // check看这个页面前面是否有这个收藏
                boolean collectPageExists = QueryServiceHelper.exists("bos_devportal_shortcut", filters);

                    /* 判断该页面是否可以被删除，如果可以被删除，加入日志，反之，不写入结果
                       （如果isv相同且非rt，不进行删除操作，isv相同但为rt可进行删除操作）
                     */
                boolean checkDeleteResource = AppUtils.checkDeleteResource(id, bizAppId, view, "page", "deleteapp");

                // Pages that fail the check are left in place and show up later in
                // deleteAppChecking.
                if (checkDeleteResource) {
                    // writeLog swallows its own errors, so logging never blocks the delete.
                    writeLog(id, null, logId);
                    // 删除页面元数据，父分组传null
                    deletePage(id, null, collectPageExists, bizAppId, null, "APP_TYPE", "bos_devportal_bizapp");
                }
            }
        }

        // 如果有脚本 删除脚本
        String selectScriptFields = "id";
        QFilter scriptFilter = new QFilter(BIZAPPID, "=", bizAppId);
        QFilter[] scriptFilters = new QFilter[]{scriptFilter};
        DynamicObjectCollection docScriptIds = QueryServiceHelper.query(IDE_PLUGINSCRIPT, selectScriptFields, scriptFilters);
        MainEntityType scriptMet = EntityMetadataCache.getDataEntityType(IDE_PLUGINSCRIPT);
        List<String> scriptIds = new ArrayList<>();
        List<DynamicObject> recycleBins = new ArrayList<>();
        for (DynamicObject dynamicObject : docScriptIds) {
            String scriptId = dynamicObject.getString("id");
            /* 判断该脚本是否可以被删除，如果可以被删除，加入日志，反之，不写入结果
               （如果isv相同且非rt，不进行删除操作，isv相同但为rt可进行删除操作）
             */
            boolean checkDeleteResource = AppUtils.checkDeleteResource(scriptId, bizAppId, view, "script", "deleteapp");
            // Only scripts that pass the check are deleted and copied to the recycle bin.
            if (checkDeleteResource) {
                scriptIds.add(scriptId);
                DynamicObject obj = createRecycleBinScriptData(scriptId, ResManager.loadKDString("在开发者门户中通过应用删除操作",
                        "DevportalUtil_33", "bos_devportal_bizapp"));
                recycleBins.add(obj);
            }
        }

        // Recycle-bin copies of the scripts and the script deletion share one new transaction; any
        // failure rolls both back and is rethrown as KDException.
        try (TraceSpan span = Tracer.create("DevportalUtil", "deleteAllApp");
             TXHandle h = TX.requiresNew("DevportalUtil.deleteAllApp");) {
            try {
                // 将脚本写入回收站
                SaveServiceHelper.save(recycleBins.toArray(new DynamicObject[recycleBins.size()]));
                DeleteServiceHelper.delete(scriptMet, scriptIds.toArray(new String[scriptIds.size()]));
            } catch (Exception e) {
                h.markRollback();
                logger.info(e.getMessage());
                throw new KDException(e, BosErrorCode.sQL, e.getMessage());
            }
        }

        // check这个业务应用下元数据被删除干净了吗?
        JSONObject deleteMsg = deleteAppChecking(bizAppId);

        // 只有元数据已删除干净的应用才能继续删除
        if (deleteMsg.isEmpty()) {
            //存入回收站
            try (TraceSpan span = Tracer.create("DevportalUtil", "deleteAllApp");
                 TXHandle h = TX.requiresNew("DevportalUtil.deleteAllApp");) {
                // The app's recycle-bin copy and deleteApp run in one new transaction; a failure
                // rolls back and rethrows.
                try {
                    DynamicObject obj = createRecycleBinAppData(bizAppId, bizAppNum, ResManager.loadKDString("在开发者门户中通过应用删除操作",
                            "DevportalUtil_33", "bos_devportal_bizapp"));
                    SaveServiceHelper.save(new DynamicObject[]{obj});
                    // deleteApp shows the success notification itself.
                    deleteApp(bizAppId, index, bizcloudid, view);
                } catch (Exception e) {
                    h.markRollback();
                    logger.info(e.getMessage());
                    throw new KDException(e, BosErrorCode.deleteFailed, e.getMessage());
                }
            }
        } else {
            // The leftover dialog receives the cloud id and the object from deleteAppChecking.
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCustomParam(BIZCLOUDID, bizcloudid);
            parameter.setFormId("bos_devp_deleteappmsg");
            parameter.setCaption(ResManager.loadKDString("应用删除结果", "DevportalUtil_34", "bos_devportal_bizapp"));
            parameter.setCustomParam("deletemsg", deleteMsg);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            view.showForm(parameter);
        }
    }

    /**
     * 检查一下有没有没被删除干净的应用
     *
     * @param bizAppId app id
     * @return json
     */
    public static JSONObject deleteAppChecking(String bizAppId) {
        // Lists what still belongs to the app: unit test names, form names and script names. The
        // result is empty when nothing remains; otherwise all three keys are set, even for empty
        // lists. Example: one leftover script "x" gives {"unittest":[],"page":[],"script":["x"]}.
        JSONObject deleteMsg = new JSONObject();
        JSONArray pageArray = new JSONArray();
        JSONArray scriptArray = new JSONArray();
        JSONArray unittestArray = new JSONArray();

        // 再check一次这个业务应用下单测删掉了吗?
        String selectUnittestFields = MULTI_TXT_NAME;
        QFilter unittestFilter = new QFilter(BIZAPPID, "=", bizAppId);
        QFilter[] unittestFilters = new QFilter[]{unittestFilter};
        DynamicObjectCollection docUnittest = QueryServiceHelper.query(IDE_UNIT_TEST_DETAIL, selectUnittestFields, unittestFilters);
        if (!docUnittest.isEmpty()) {
            for (int i = 0; i < docUnittest.size(); i++) {
                unittestArray.add(docUnittest.get(i).get(MULTI_TXT_NAME));
            }
        }

        // 再check一次这个业务应用下页面删掉了吗
        QFilter formFilter = new QFilter(BIZAPPID, "=", bizAppId);
        QFilter[] formFilters = new QFilter[]{formFilter};
        String selectFormFields = "name";
        // Forms are found in bos_formmeta through their bizappid field.
        DynamicObjectCollection docForms = QueryServiceHelper.query("bos_formmeta", selectFormFields, formFilters);
        if (!docForms.isEmpty()) {
            for (int i = 0; i < docForms.size(); i++) {
                pageArray.add(docForms.get(i).get("name"));
            }
        }

        // 再check一次这个业务应用下脚本删掉了吗?
        String selectScriptFields = "txt_scriptname";
        QFilter scriptFilter = new QFilter(BIZAPPID, "=", bizAppId);
        QFilter[] scriptFilters = new QFilter[]{scriptFilter};
        DynamicObjectCollection docScripts = QueryServiceHelper.query(IDE_PLUGINSCRIPT, selectScriptFields, scriptFilters);
        if (!docScripts.isEmpty()) {
            for (int i = 0; i < docScripts.size(); i++) {
                scriptArray.add(docScripts.get(i).get("txt_scriptname"));
            }
        }

        // The keys are added only when at least one list is non-empty, so an empty object means
        // the app is clear.
        if (!unittestArray.isEmpty() || !pageArray.isEmpty() || !scriptArray.isEmpty()) {
            deleteMsg.put("unittest", unittestArray);
            deleteMsg.put("page", pageArray);
            deleteMsg.put("script", scriptArray);
        }

        return deleteMsg;
    }

    private static void deleteApp(String bizAppId, String index, String bizCloudId, IFormView view) {
        // 删除这个应用对应的收藏
        QFilter q = new QFilter(BIZAPP, "=", bizAppId);
        QFilter[] filters = new QFilter[]{q};
        boolean exists = QueryServiceHelper.exists(BOS_DEVPORTAL_SHORTCUT, filters);
        if (exists) {
            // queryOne returns one row, so one shortcut row for the app is deleted per call.
            DynamicObject shortcutMulti = QueryServiceHelper.queryOne(BOS_DEVPORTAL_SHORTCUT, "id", filters);
            String shortcutId = shortcutMulti.getString("id");
            String[] shortcutIds = new String[]{shortcutId};
            MainEntityType shortcutMet = EntityMetadataCache.getDataEntityType(BOS_DEVPORTAL_SHORTCUT);
            // The shortcut delete and its log run in their own new transaction; a failure rolls
            // back and is rethrown.
            try (TXHandle h = TX.requiresNew("DevportalUtil.deleteShoutcut");) {
                try {
                    DeleteServiceHelper.delete(shortcutMet, shortcutIds);
                    // 添加日志
                    AppUtils.addLog("bos_devportal_bizapp", ResManager.loadKDString("删除", DEVPORTALUTIL_29,
                            "bos_devportal_bizapp"), ResManager.loadKDString("取消应用的收藏", "DevportalUtil_35", "bos_devportal_bizapp"));
                } catch (Exception e1) {
                    h.markRollback();
                    logger.info(e1.getMessage());
                    throw new KDException(e1, BosErrorCode.sQL, e1.getMessage());
                }
            }
        }

        // 删除应用业务应用本身
        AppMetaServiceHelper.deleteApp(bizAppId);
        AppUtils.addLog("bos_devportal_bizapp", ResManager.loadKDString("删除", DEVPORTALUTIL_29,
                "bos_devportal_bizapp"), ResManager.loadKDString("删除业务应用", "DevportalUtil_36", "bos_devportal_bizapp"));
        // The notification is shown even when no shortcut existed.
        view.showSuccessNotification(ResManager.loadKDString("删除成功。", "DevportalUtil_37", "bos_devportal_bizapp"));
    }

    /**
     * 保存应用信息
     *
     * @param appObject 应用动态对象
     * @param view      视图
     * @return boolean
     */
    public static boolean saveAppInfo(DynamicObject appObject, IFormView view) {
        // Saves the app form. When the record came from the database and a type "0" app's cloud
        // changed, its extension apps are moved too. Blank main form and dependency become " ",
        // the number gets the developer prefix, then validation runs. Any validation or save error
        // is shown as a tip and returns false.
        FormShowParameter fsp = view.getFormShowParameter();
        String mainForm = appObject.getString(MAINFORMNAME);
        String dependency = appObject.getString("dependency");
        String appId = appObject.getString("id");
        boolean fromDatabase = appObject.getDataEntityState().getFromDatabase();
        // 应用所属云变更时同步更新扩展应用的所属云
        if (fromDatabase) {
            DynamicObject cloudInfo = BizCloudServiceHelp.getBizCloudByAppID(appId);
            // The stored cloud id is read from the service; the new one is the first property of
            // the bizcloud reference on the form.
            String beforeCloudId = (String) cloudInfo.get("id");
            String updateAfterCloudId = ((DynamicObject) appObject.get(BIZCLOUD)).getString(0);
            // Only type "0" apps pass a cloud change on to their extension apps.
            if ("0".equals(appObject.get("type"))) {
                if (beforeCloudId != null && !beforeCloudId.equals(updateAfterCloudId)) {
                    autoUpdateExtendApps(appObject);
                }
            }
        }

        if (StringUtils.isBlank(mainForm)) {
            // A single space is the blank value stored for these fields.
            appObject.set(MAINFORMID, " ");
            appObject.set(MAINFORMNAME, " ");
        }
        if (StringUtils.isBlank(dependency)) {
            appObject.set("dependencyid", " ");
            appObject.set("dependency", " ");
        }
        String number = appObject.getString(NUMBER);
        // 获取当前用户的开发商名称
        String appIsv = AppUtils.getDeveloperInfo();
        // Prefixing happens before validation, so the duplicate check sees the final number.
        number = autoIsvNumber(number, appIsv);
        appObject.set(NUMBER, number);

        // The builder holds every validation message; its length decides whether saving happens.
        StringBuilder sb = checkAppProperties(appObject, fsp);

        if (sb.length() > 0) {
            view.showTipNotification(sb.toString());
            return false;
        } else {
            // 保存元数据
            JSONObject errorMessage = saveMetaOfApp(appObject, fsp);
            // 保存结果
            if (errorMessage.containsKey(ResultMessage.RESULT.toString())) {
                // Errors from the save are shown as a tip and the method reports failure.
                view.showTipNotification(errorMessage.getString(ResultMessage.RESULT.toString()));
                return false;
            }
        }
        return true;
    }

    private static void autoUpdateExtendApps(DynamicObject appObject) {
        String type = appObject.getString("type");
        // The app id whose extension apps are moved.
        String appId = appObject.getString("id");
        // Reads the cloud id from the BIZCLOUD property, as saveAppInfo does.
        String cloudId = ((DynamicObject) appObject.get(BIZCLOUD)).getString(0);

        // Existence is tested through parentid, while the rows updated are those whose masterid is
        // this app.
        QFilter[] filters = new QFilter[]{new QFilter(PARENTID, "=", appId)};
        QFilter[] filters1 = new QFilter[]{new QFilter(MASTERID, "=", appId)};
        boolean exists = QueryServiceHelper.exists("bos_devportal_bizapp", filters);
        // Type is checked again here, so the method does nothing for apps other than type "0".
        if ("0".equals(type) && exists) {
            DynamicObjectCollection extendApps = QueryServiceHelper
                    .query("bos_devportal_bizapp", "id, masterid, number", filters1);

            // Each extension app row is updated by its own UPDATE on the meta route.
            String sql = "update t_meta_bizapp set fbizcloudid = ? where fid = ?";
            for (DynamicObject extendApp : extendApps) {
                Object[] saveParams = new Object[]{new SqlParameter("fbizcloudid", Types.VARCHAR, cloudId),
                        new SqlParameter("fid", Types.VARCHAR, (String) extendApp.get("id"))};
                DB.update(DBRoute.meta, sql, saveParams);
            }
        }
    }

    /**
     * 保存应用的全部元数据
     *
     * @param appObject
     * @param fsp
     */
    public static JSONObject saveMetaOfApp(DynamicObject appObject, FormShowParameter fsp) {
        // A new root app (ADDNEW with blank parentid) gets a fresh string id and is saved as
        // AppMetadata with a default home group; other apps are saved straight from the dynamic
        // object. A failed save puts the service message under RESULT; the log entry is written in
        // both cases.
        JSONObject message = new JSONObject();
        Map<String, Object> resultMap = new HashMap<>();
        AppMetadata appMetadata = new AppMetadata();
        if (OperationStatus.ADDNEW.equals(fsp.getStatus()) && StringUtils.isBlank(appObject.getString(PARENTID))) {
            // 新建应用时生成应用id
            appObject.set("id", DBServiceHelper.genStringId());
            appMetadata = createNewAppMeta(appObject);
            resultMap = AppMetaServiceHelper.save(appMetadata);
        } else {
            resultMap = AppMetaServiceHelper.save(appObject);
        }

        // 保存失败时返回错误信息
        if (resultMap.size() > 0 && !Boolean.parseBoolean(resultMap.get(KEY_SUCCESS).toString())) {
            message.put(ResultMessage.RESULT.toString(), resultMap.get(MESSAGE).toString());
        }

        // 写入日志
        AppUtils.addLog("bos_devportal_bizapp", ResManager.loadKDString("保存", "DevportalUtil_38", "bos_devportal_bizapp")
                , ResManager.loadKDString("保存业务应用", "DevportalUtil_39", "bos_devportal_bizapp"));
        return message;
    }

    /**
     * 配置应用首页
     *
     * @param view
     * @param appObject
     * @param fsp
     * @return
     */
    public static JSONObject configAppHome(IFormView view, DynamicObject appObject, FormShowParameter fsp) {
        // Evicts the app's cached entity before saving its home page settings. Only root apps
        // (blank parentid) are changed: the main form id and name are copied into the app element
        // and the metadata saved. An unknown app or an exception is reported under RESULT.
        JSONObject message = new JSONObject();
        //如果修改了元数据，需要从缓存中清除元数据模型信息
        IDataEntityType dt = appObject.getDataEntityType();
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
        // Without this, later loads could still return the cached record with the old home page.
        cacheManager.removeByPrimaryKey(new Object[]{appObject.getPkValue()});

        String bizAppId = appObject.getString("id");
        if (StringUtils.isBlank(appObject.getString(PARENTID))) {
            try {
                AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
                if (appMetadata != null) {
                    String formId = appObject.getString(MAINFORMID);
                    String formName = appObject.getString(MAINFORMNAME);
                    appMetadata.getAppElement().setMainFormID(formId);
                    appMetadata.getAppElement().setMainFormName(formName);
                    // The save result is not inspected; only exceptions are reported.
                    AppMetaServiceHelper.save(appMetadata);
                } else {
                    message.put(ResultMessage.RESULT.toString(), ResManager.loadKDString("应用不存在。", "DevportalUtil_41", "bos_devportal_bizapp"));
                }
            } catch (Exception e) {
                logger.info(e.getMessage());
                message.put(ResultMessage.RESULT.toString(), e.getMessage());
            }
        }
        return message;
    }

    /**
     * 保存页面的全部元数据
     *
     * @param view
     * @param appObject
     * @param fsp
     */
    public static JSONObject saveMetaOfPage(IFormView view, DynamicObject appObject, FormShowParameter fsp) {
        // Only for new root apps with an id. Creates a blank home page, saves it, sets mainformid
        // and mainformname on the in-memory app object and links the page to the app's first
        // function group, all in one transaction. A null page result reports a message; an
        // exception reports it and rolls back.
        JSONObject message = new JSONObject();
        String bizAppId = appObject.getString("id");
        if (OperationStatus.ADDNEW.equals(fsp.getStatus()) && StringUtils.isBlank(appObject.getString(PARENTID))) {
            try (TXHandle tx = TX.required("mdl_DevportalUtil_saveMetaOfPage");) {
                try {
                    // 创建首页，创建失败就回滚事务
                    if (StringUtils.isNotBlank(bizAppId)) {
                        MetaDataUtil metaDataUtil = new MetaDataUtil();
                        // Returns null when the page could not be created, for example when its
                        // number is taken.
                        Map<String, Object> pageContent = createNewPage(view, bizAppId, appObject);
                        // 判断首页是否创建成功，如果创建成功，则将名称和编码填到应用首页信息，并创建首页和功能分组关系
                        if (pageContent != null) {
                            metaDataUtil.save(pageContent);

                            String formId = (String) pageContent.get("id");
                            String formName = (String) pageContent.get("caption");
                            // The values are set only on the in-memory object; this method does
                            // not save the app record.
                            appObject.set("mainformid", formId);
                            appObject.set("mainformname", formName);
                            // 创建首页和功能分组关联关系
                            AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
                            // Links the page to the first function group; an app without groups
                            // gets no relation.
                            DynamicObject[] unitRelFormObjects = createUnitRelFormObject(appMetadata, bizAppId, formId);
                            SaveServiceHelper.save(unitRelFormObjects);

                        } else {
                            message.put(ResultMessage.RESULT.toString(),
                                    ResManager.loadKDString("应用已创建成功，但是应用首页创建失败。请检查应用首页编码是否已存在，" +
                                            "并单独创建应用首页并进行应用首页设置即可。", "DevportalUtil_40", "bos_devportal_bizapp"));
                        }
                    }
                } catch (Exception e) {
                    logger.info(e.getMessage());
                    message.put(ResultMessage.RESULT.toString(), e.getMessage());
                    tx.markRollback();
                }
            }
        }
        return message;
    }

    public static Map<String, Object> createNewPage(IFormView view, String appId, DynamicObject appObject) {
        // The view argument is ignored.
        return createNewPage(appId, appObject);
    }

    /**
     * 创建页面信息，添加页面元数据
     *
     * @param appId
     * @param appObject
     * @return
     */
    public static Map<String, Object> createNewPage(String appId, DynamicObject appObject) {
        // Builds a blank DynamicFormModel whose number is the app number plus "_apphome" and whose
        // name is the app name plus a home page suffix in zh_CN, zh_TW and en_US. Example: app
        // "abc_demo" gives page "abc_demo_apphome".
        MetaDataUtil metaDataUtil = new MetaDataUtil();
        Map<String, Object> map = new HashMap<>();

        // 页面编码
        String pageNumber = appObject.getString(NUMBER) + "_apphome";
        // LocaleString.fromMap copies the app's localized names so each language suffix can be
        // appended.
        LocaleString bizAppName = LocaleString.fromMap(appObject.getLocaleString("name"));
        Map<String, String> pageNameLocals = new HashMap<>();
        pageNameLocals.put(Lang.zh_CN.name(), bizAppName.getLocaleValue_zh_CN() + ResManager
                .loadKDString("_应用首页", "DevportalUtil_42", "bos_devportal_bizapp"));
        pageNameLocals.put(Lang.zh_TW.name(), bizAppName.getLocaleValue_zh_TW() + ResManager
                .loadKDString("_應用首頁", "DevportalUtil_43", "bos_devportal_bizapp"));
        pageNameLocals.put(Lang.en_US.name(), bizAppName.getLocaleValue_en() + "_AppHome");
        LocaleString pageName = LocaleString.fromMap(pageNameLocals);

        map.put("modelType", "DynamicFormModel");
        map.put("id", pageNumber);
        map.put("name", pageName);
        // The parent id is a fixed literal passed through unchanged.
        map.put("parentId", "/8T+06O/GOEH");
        map.put("bizappid", appId);

        // 创建表单
        return metaDataUtil.createBlankModel(map);
    }

    /**
     * 当创建应用的时候自动创建用于显示为默认层级的系统功能分组单元
     *
     * @param appObject
     * @return
     */
    public static AppMetadata createNewAppMeta(DynamicObject appObject) {
        // Builds the default home group for a new app: sequence 1, number MainPage, localized
        // names, linked to the app id. It becomes a type "3" group for apps of type "3" and a type
        // "1" root group otherwise.
        Map<String, String> nameLocals = new HashMap<>();
        nameLocals.put(Lang.zh_CN.name(), ResManager.loadKDString("首页", "DevportalUtil_44", "bos_devportal_bizapp"));
        nameLocals.put(Lang.zh_TW.name(), ResManager.loadKDString("首頁", "DevportalUtil_45", "bos_devportal_bizapp"));
        nameLocals.put(Lang.en_US.name(), "Home");
        LocaleString name = LocaleString.fromMap(nameLocals);

        DynamicObject unitObject = BusinessDataServiceHelper.newDynamicObject("bos_devp_metadataunit");
        unitObject.set("seq", 1);
        unitObject.set(NUMBER, "MainPage");
        unitObject.set("name", name);
        // Starts as a non-leaf group; parent fields and description hold the single-space blank
        // value.
        unitObject.set("isleaf", 0);
        unitObject.set(BIZAPP, appObject.get("id"));
        unitObject.set("parentunit", " ");
        unitObject.set("parentunitid", " ");
        unitObject.set(DESCRIPTION, " ");
        if ("3".equals(appObject.getString("type"))) {
            unitObject.set("type", "3");
        } else {
            unitObject.set("type", "1");
        }

        DynamicObject[] objects = new DynamicObject[]{appObject, unitObject};
        // The app and the group together are converted into one AppMetadata.
        return AppMetaServiceHelper.convertDynamicObjectsToAppMetadata(objects);
    }

    /**
     * 检查app的语言、编码、名称是否为空或重复
     *
     * @param appObject
     * @param fsp
     * @return
     */
    public static StringBuilder checkAppProperties(DynamicObject appObject, FormShowParameter fsp) {
        // Collects all validation messages into one builder with no separators between them. Name
        // and cloud are always checked; sequence, number, version and deploy status stop at the
        // first blank one; the number check runs only when no other error was found.
        StringBuilder errorMsg = new StringBuilder();

        // 获取当前语言
        String localeId = RequestContext.get().getLang().toString();

        Boolean isEmpty = Boolean.TRUE;
        // 不能为空
        String notEmptyTip = ResManager.loadKDString("不能为空。", "DevportalUtil_1", "bos_devportal_bizapp");

        Map<String, String> map = appObject.getLocaleString("name");
        // Only the current request language is checked, so a name filled only in another language
        // counts as empty.
        if ((map.get(localeId) != null) && !map.get(localeId).trim().isEmpty()) {
            isEmpty = Boolean.FALSE;
        }
        if (isEmpty) {
            errorMsg.append(ResManager.loadKDString("名称", "DevportalUtil_48", "bos_devportal_bizapp")).append(notEmptyTip);
        }

        if (StringUtils.isBlank(appObject.getString("bizcloud_id"))) {
            // The label changes to "template library" when the calling form is
            // bos_devp_model_layout.
            if ("bos_devp_model_layout".equals(fsp.getFormId())) {
                errorMsg.append(ResManager.loadKDString("模板库", "DevportalUtil_70", "bos_devportal_bizapp")).append(notEmptyTip);
            } else {
                errorMsg.append(ResManager.loadKDString("业务云", "DevportalUtil_52", "bos_devportal_bizapp")).append(notEmptyTip);
            }
        }

        if (StringUtils.isBlank(appObject.getString("refapp"))) {
            // A blank refapp also clears refappid on the object, which changes the data as a side
            // effect of validation.
            appObject.set("refappid", "");
        }

        //判断序号，编码，版本，发布状态是否为空
        if (StringUtils.isBlank(appObject.getString(SEQUENCE))) {
            errorMsg.append(ResManager.loadKDString("序号", "DevportalUtil_46", "bos_devportal_bizapp")).append(notEmptyTip);
        } else {
            if (StringUtils.isBlank(appObject.getString(NUMBER))) {
                errorMsg.append(ResManager.loadKDString("编码", "DevportalUtil_47", "bos_devportal_bizapp")).append(notEmptyTip);
            } else {
                if (StringUtils.isBlank(appObject.getString(VERSION))) {
                    errorMsg.append(ResManager.loadKDString("版本", "DevportalUtil_49", "bos_devportal_bizapp")).append(notEmptyTip);
                } else {
                    if (StringUtils.isBlank(appObject.getString(DEPLOYSTATUS))) {
                        errorMsg.append(ResManager.loadKDString("发布状态", "DevportalUtil_51", "bos_devportal_bizapp")).append(notEmptyTip);
                    }
                }
            }
        }
        // 以上为非空字段;校验编码是否被占用
        if (errorMsg.length() == 0) {
            // Duplicate and format checks need a complete object, so they run only after the
            // required fields pass.
            Map<String, Object> retMap = checkNumberDup(appObject, fsp.getStatus());
            if (retMap.size() > 0) {
                errorMsg.append(retMap.get(ResultMessage.RESULT.toString()));
            }
        }

        return errorMsg;
    }

    /**
     * 编码是否重
     *
     * @param currentApp 应用动态对象
     * @param operationStatus    操作状态
     * @return Map<String, Object>
     */
    private static Map<String, Object> checkNumberDup(DynamicObject currentApp, OperationStatus operationStatus) {
        // Checks in order: the whole number must match [a-z0-9_]+, then no leading or trailing
        // underscore, then a length of at most 25, then uniqueness. Examples: "Demo" fails the
        // pattern; "_demo" fails the underscore rule.
        Map<String, Object> retMap = new HashMap<>();
        String number = currentApp.getString(NUMBER);
        String regex = "[a-z0-9_]+";
        Boolean flag = Pattern.matches(regex, number);
        if (!flag) {
            retMap.put(ResultMessage.MESSAGE.toString(), NUMNOCONF);
            retMap.put(ResultMessage.RESULT.toString(), ResManager.loadKDString("编码必须由小写字母、数字或下划线组成。",
                    "DevportalUtil_55", "bos_devportal_bizapp"));
            return retMap;
        } else if (number.startsWith("_") || number.endsWith("_")) {
            //编码不能为下划线开头和结尾
            retMap.put(ResultMessage.MESSAGE.toString(), NUMNOCONF);
            retMap.put(ResultMessage.RESULT.toString(), ResManager.loadKDString("编码不能以下划线开头或结尾。",
                    "DevportalUtil_56", "bos_devportal_bizapp"));
            return retMap;
        } else {
            // A too-long number records the message but does not return, so the duplicate check
            // still runs and replaces it when it finds a clash.
            if (number.length() > 25) {
                retMap.put(ResultMessage.MESSAGE.toString(), NUMNOCONF);
                retMap.put(ResultMessage.RESULT.toString(), ResManager.loadKDString("编码长度不能大于25。", "DevportalUtil_57", "bos_devportal_bizapp"));
            }

            // New apps clash with any app having this number; edited apps clash only with apps of
            // another id; other statuses skip the uniqueness check.
            if (OperationStatus.ADDNEW.equals(operationStatus)) {
                QFilter q2 = new QFilter(NUMBER, "=", number);
                QFilter[] filters = new QFilter[]{q2};
                boolean exists = QueryServiceHelper.exists("bos_devportal_bizapp", filters);
                if (exists) {
                    retMap.put(ResultMessage.MESSAGE.toString(), "numexists");
                    retMap.put(ResultMessage.RESULT.toString(), ResManager.loadKDString("该业务应用的编码已存在。", "DevportalUtil_58", "bos_devportal_bizapp"));
                    return retMap;
                }
            } else if (OperationStatus.EDIT.equals(operationStatus)) {
                String id = currentApp.getPkValue().toString();
                QFilter q2 = new QFilter(NUMBER, "=", number);
                QFilter q3 = new QFilter("id", "!=", id);
                QFilter[] filters = new QFilter[]{q2, q3};
                boolean exists = QueryServiceHelper.exists("bos_devportal_bizapp", filters);
                if (exists) {
                    retMap.put(ResultMessage.MESSAGE.toString(), "numexists");
                    retMap.put(ResultMessage.RESULT.toString(), ResManager.loadKDString("该业务应用的编码已存在。", "DevportalUtil_58", "bos_devportal_bizapp"));
                    return retMap;
                }
            }
        }
        return retMap;
    }

    /**
     * 创建应用和首页关联关系
     *
     * @param appMetadata
     * @param appId
     * @param formId
     * @return
     */
    public static DynamicObject[] createUnitRelFormObject(AppMetadata appMetadata, String appId, String formId) {
        // Links the form to the app's first function group; an app with no groups gets an empty
        // array, so nothing is saved.
        List<AppFunctionPacketElement> appFunctionPackets = appMetadata.getAppFunctionPackets();
        //没有功能分组时不创建关联关系
        if (appFunctionPackets == null || appFunctionPackets.size() == 0) {
            return new DynamicObject[]{};
        }
        String unitId = appFunctionPackets.get(0).getId();
        DynamicObject unitRelForm = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
        unitRelForm.set(BIZAPP, appId);
        unitRelForm.set(BIZUNIT, unitId);
        unitRelForm.set("form", formId);
        return new DynamicObject[]{unitRelForm};
    }


    public static boolean saveAppInfo(IDataModel model, IFormView view) {
        // The model is marked unchanged only after a successful save, so a failed save keeps the
        // form dirty.
        if (saveAppInfo(model.getDataEntity(), view)) {
            model.setDataChanged(false);
            return true;
        }
        return false;
    }

    /**
     * 获取最大序列
     *
     * @param bizCloudId
     * @return
     */
    public static int getMaxSeq(String bizCloudId) {
        // Returns the highest sequence among the cloud's apps, or 0 when the cloud has none.
        // Example: sequences 3, 7 and 5 give 7.
        int maxSeq = 0;
        QFilter q = new QFilter(BIZCLOUD, "=", bizCloudId);
        QFilter[] filters = new QFilter[]{q};
        String selectFields = "id,sequence";
        // Sorted descending with a limit of 1, so only the top row is loaded.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_devportal_bizapp",
                selectFields, filters, "sequence desc", 1);
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            maxSeq = dynamicObjects[0].getInt(SEQUENCE);
        }
        return maxSeq;
    }

    /**
     * 根据功能分组生成类名
     *
     * @param bizAppId
     * @param bizUnitId
     * @param scriptNumber
     * @return
     */
    public static String getClassNameByBizUnitId(String bizAppId, String bizUnitId, String scriptNumber) {
        // Builds a lower-case class name from ISV, cloud number, app number, the parent group
        // number if there is one, group number and script number. Example: ISV "abc", cloud "fi",
        // app "demo", group "u1", script "MyPlugin" give "abc.fi.demo.u1.myplugin". Only one
        // parent level is included.
        AppFunctionPacketElement bizUnitInfo = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);

        //是否存在父分组，如果父分组不为""则表示更深一层
        String bizUnitNumber = bizUnitInfo.getNumber();
        String parentUnitNumber = null;
        // A parent id of spaces is treated as no parent after trim.
        if (bizUnitInfo.getParentId().trim().length() != 0) {
            String parentBizUnitId = bizUnitInfo.getParentId();
            AppFunctionPacketElement parentBizUnitInfo = AppMetaServiceHelper.getFunctionPacketById(parentBizUnitId, bizAppId, false);
            parentUnitNumber = parentBizUnitInfo.getNumber();
        }
        AppMetadata appInfo = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String bizAppNumber = appInfo.getNumber();

        //生成类路径
        String bizCloudId = appInfo.getBizCloudID();
        // The cloud number comes from the cached cloud record of the app's cloud.
        String bizCloudNumber = (String) BusinessDataServiceHelper.loadSingleFromCache(bizCloudId, "bos_devportal_bizcloud", "number").get("number");
        String isv = ISVService.getISVInfo().getId();
        String className = null;
        if (parentUnitNumber == null) {
            className = isv + '.' + bizCloudNumber + '.' + bizAppNumber + "." + bizUnitNumber + "." + scriptNumber;
        } else {
            className = isv + '.' + bizCloudNumber + '.' + bizAppNumber + "." + parentUnitNumber + "." + bizUnitNumber + "." + scriptNumber;
        }
        // Every part, including the script number, is lower-cased.
        return className.toLowerCase();
    }

    /**
     * 是否为第一次登录
     *
     * @param userId
     * @param formId
     * @return
     */
    public static Boolean isFirstLogin(Long userId, String formId) {
        // TRUE when no record exists or its flag is false, so the user counts as first-time until
        // updateFirstLoginFlag has stored the flag for this page.
        Boolean isFirstLogin = Boolean.FALSE;
        QFilter userFilter = new QFilter(USERID, "=", userId);
        QFilter formIdFilter = new QFilter(PAGEID, "=", formId);
        QFilter[] filters = new QFilter[]{userFilter, formIdFilter};
        // One record per user and page id is expected; the filter uses both.
        DynamicObject loginRecord = BusinessDataServiceHelper.loadSingle(BOS_DEVP_FIRSTLOGIN, KEY_ISFIRSTLOGIN, filters);
        if (loginRecord == null || !loginRecord.getBoolean(KEY_ISFIRSTLOGIN)) {
            isFirstLogin = Boolean.TRUE;
        }
        return isFirstLogin;
    }

    /**
     * 更新一下第一次登陆标志
     *
     * @param userId
     * @param formId
     */
    public static void updateFirstLoginFlag(long userId, String formId) {
        // Sets the guided flag for the user and page, creating the record with a short UUID id
        // when none exists.
        QFilter userFilter = new QFilter(USERID, "=", userId);
        QFilter formIdFilter = new QFilter(PAGEID, "=", formId);
        QFilter[] filters = new QFilter[]{userFilter, formIdFilter};

        DynamicObject loginRecord = BusinessDataServiceHelper.loadSingle(BOS_DEVP_FIRSTLOGIN, KEY_ISFIRSTLOGIN, filters);
        if (loginRecord == null) {
            loginRecord = BusinessDataServiceHelper.newDynamicObject(BOS_DEVP_FIRSTLOGIN);
            String id = Uuid8.generateShortUuid();
            loginRecord.set("id", id);
            loginRecord.set(USERID, userId);
            loginRecord.set(PAGEID, formId);
        }
        // 1代表页面已经引导过
        loginRecord.set(KEY_ISFIRSTLOGIN, "1");
        // Saving the whole object also persists the new record when one was created.
        SaveServiceHelper.save(new DynamicObject[]{loginRecord});
    }

    /**
     * 获取一条引导数据
     *
     * @param icourl
     * @param title
     * @param content
     * @param step
     * @param tiptop
     * @param tipleft
     * @param pageId
     * @param key
     * @param showPos
     * @param extendPic
     * @param alltop
     * @param allleft
     * @param arrowOffset
     * @param picShowPos
     * @return
     */
    public static Map<String, Object> getGuideItemData(String icourl, String title, String content,
                                                       String step, int tiptop, int tipleft,
                                                       String pageId, String key, int showPos,
                                                       String extendPic, int alltop, int allleft, int arrowOffset, int picShowPos) {
        // Builds one guide step: tip holds icon, title, content, step, offset {top: tiptop, left:
        // tipleft} and arrowOffset; the outer map holds page id, key, show positions, extra
        // picture and offset {top: alltop, left: allleft}.
        Map<String, Object> guideItem = new HashMap<>();
        Map<String, Object> tip = new HashMap<>();
        tip.put("icourl", icourl);
        tip.put("title", title);
        tip.put("content", content);
        tip.put("step", step);

        Map<String, Object> offset = new HashMap<>();
        offset.put("top", tiptop);
        offset.put("left", tipleft);
        tip.put("offset", offset);
        tip.put("arrowOffset", arrowOffset);

        guideItem.put("tip", tip);
        guideItem.put("pageid", pageId);
        guideItem.put("key", key);
        guideItem.put("showPos", showPos);
        guideItem.put("picShowPos", picShowPos);
        guideItem.put("extendPic", extendPic);
        Map<String, Object> alloffset = new HashMap<>();
        alloffset.put("top", alltop);
        alloffset.put("left", allleft);
        guideItem.put("offset", alloffset);

        return guideItem;
    }

    /**
     * 获取默认云
     *
     * @param array
     * @return
     */
    public static String getDefalutCloudId(JSONArray array) {
        // Returns the id of the first cloud in array order that has at least one app, or null when
        // none has. One cached query runs per cloud until a match is found.
        String defaultCloudId = null;
        for (int i = 0; i < array.size(); i++) {
            JSONObject bizCloudInfo = array.getJSONObject(i);
            String bizCloudId = bizCloudInfo.getString("id");
            QFilter q = new QFilter(BIZCLOUD, "=", bizCloudId);
            QFilter[] filters = new QFilter[]{q};
            Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp",
                    "id", filters);
            if (loadFromCache.size() > 0) {
                defaultCloudId = bizCloudId;
                break;
            }
        }
        return defaultCloudId;
    }

    public static JSONArray getBizAppIds(String bizAppId) {
        // Returns the ids the app's pages can come from. For type "2" apps these are the inherit
        // path ids (or the parent id when the path is blank) followed by the app's own id; for
        // other apps, just its own id. Example: inherit path "a,b" and id "c" give ["a","b","c"].
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String appType = appMetadata.getDevType();
        String inheritPath = appMetadata.getInheritPath();
        //bizAppId数组
        JSONArray appIds = new JSONArray();
        if ("2".equals(appType)) {
            //处理继承路径
            if (StringUtils.isBlank(inheritPath)) {
                inheritPath = appMetadata.getParentId();
            }
            if (StringUtils.isNotBlank(inheritPath)) {
                // A path without commas is one id; split on "," keeps the order of the path.
                if (inheritPath.contains(",")) {
                    String[] inheritPaths = inheritPath.split(",");
                    for (String inherit : inheritPaths) {
                        appIds.add(inherit);
                    }
                } else {
                    appIds.add(inheritPath);
                }
            }
        }
        appIds.add(bizAppId);
        return appIds;
    }

    /**
     * 方法描述：请求mc获取数据库服务器列表<br>
     */
    public static JSONArray getDbInstanceList() {
        // post头
        Map<String, String> header = new HashMap<String, String>();
        // Posts {"dataCenterId": accountId} to
        // <mc.server.url>/kapi/app/mc/GetDbInstanceListService. Code 100 returns the data array;
        // anything else, an unset host or an exception gives an empty array, and exceptions are
        // only logged.
        header.put(CONTENT_TYPE, APPLICATION_JSONANDCHARSET);
        // post内容
        Map<String, Object> params = new HashMap<>();
        params.put("dataCenterId", RequestContext.get().getAccountId());
        String host = System.getProperty(MC_SERVER_URL);
        JSONArray data = new JSONArray();
        if (StringUtils.isNotBlank(host)) {
            try {
                String param = JSONUtils.toString(params);
                String sHttpResponse = HttpClientUtils.postjson(host + "/kapi/app/mc/GetDbInstanceListService", header, param);
                if (StringUtils.isNotBlank(sHttpResponse)) {
                    JSONObject resp = JSONObject.parseObject(sHttpResponse);
                    // With code 100, data is taken as given, so a response without it yields null.
                    if (resp.getInteger(ERRORCODE) == 100) {
                        data = resp.getJSONArray("data");
                    }
                }
            } catch (Exception e1) {
                logger.error("getDbInstanceList：" + e1.getMessage(), e1);
            }
        }
        return data;

    }

    public static JSONObject getDbInstanceInfo(String routeKey) {

        // Caches one instance record per route key in the session under
        // "<routeKey>_dbinstanceinfo"; e.g. route "fi" uses "fi_dbinstanceinfo". On a miss it
        // posts DCID and routeKey to GetDbInstanceInfoService and stores a non-empty result.
        JSONObject data = new JSONObject();
        String dbInstanceInfo = SessionManager.getCurrent().get(routeKey + "_dbinstanceinfo");
        if (StringUtils.isNotBlank(dbInstanceInfo)) {
            // A session hit skips the remote call entirely.
            data = JSONObject.parseObject(dbInstanceInfo);
        } else {
            // post头
            Map<String, String> header = new HashMap<String, String>();
            header.put(CONTENT_TYPE, APPLICATION_JSONANDCHARSET);
            // post内容
            Map<String, Object> params = new HashMap<>();
            params.put("DCID", RequestContext.get().getAccountId());
            params.put("routeKey", routeKey);
            String host = System.getProperty(MC_SERVER_URL);
            if (StringUtils.isNotBlank(host)) {
                try {
                    String param = JSONUtils.toString(params);
                    String sHttpResponse = HttpClientUtils.postjson(host + "/kapi/app/mc/GetDbInstanceInfoService", header, param);
                    if (StringUtils.isNotBlank(sHttpResponse)) {
                        JSONObject resp = JSONObject.parseObject(sHttpResponse);
                        if (resp.getInteger(ERRORCODE) == 100) {
                            // Code 100 replaces the default empty object with the response data,
                            // which can be null.
                            data = resp.getJSONObject("data");
                        }
                    }
                } catch (Exception e1) {
                    logger.error("getDbInstanceList：" + e1.getMessage(), e1);
                }
            }
            // Empty or null results are not cached, so the next call tries the service again.
            if (data != null && data.size() > 0) {
                SessionManager.getCurrent().put(routeKey + "_dbinstanceinfo", data.toJSONString());
            }
        }

        return data;

    }

    /**
     * Returns validation messages, each ending in "\r\n". The number gets at most one message,
     * from the first failing rule: blank, ends in "_devportal", pattern, underscore, then length.
     * The name check is independent. Print templates may be up to 36 characters.
     */
    public static StringBuilder validateNameAndNumber(String number, ILocaleString name, boolean isPrintTemplate) {
        MetaDataUtil metaDataUtil = new MetaDataUtil();
        StringBuilder buffer = new StringBuilder();
        // 数字、字母、下划线组成
        String regex = "[a-z0-9_]+";

        if (StringUtils.isBlank(number)) {
            // 编码不能为空
            buffer.append(ResManager.loadKDString("“编码”不能为空。\r\n", "DevportalUtil_59", "bos_devportal_bizapp"));
        } else if (number.endsWith("_devportal")) {
            buffer.append(ResManager.loadKDString("为了区分svn脚本文件命名，编码不能以\"_devportal结尾。\"\r\n", "DevportalUtil_60", "bos_devportal_bizapp"));
        } else if (!Pattern.matches(regex, number)) {
            buffer.append(ResManager.loadKDString("“编码”必须由小写字母、数字或下划线组成。\r\n", "DevportalUtil_61", "bos_devportal_bizapp"));
        } else if (number.startsWith("_") || number.endsWith("_")) {
            //编码不能为下划线开头和结尾
            buffer.append(ResManager.loadKDString("“编码”不能以下划线开头或结尾。\r\n", "DevportalUtil_62", "bos_devportal_bizapp"));
        } else {
            // Over 25 characters only print templates may continue, up to 36. Example: a
            // 30-character print template number produces no message and also skips the existence
            // check, which runs only for numbers of at most 25 characters.
            if (number.length() > 25) {
                if (isPrintTemplate) {
                    if (number.length() > 36) {
                        buffer.append(ResManager.loadKDString("“编码长度”不能大于36。\r\n", "DevportalUtil_63", "bos_devportal_bizapp"));
                    }
                } else {
                    buffer.append(ResManager.loadKDString("“编码长度”不能大于25。\r\n", "DevportalUtil_64", "bos_devportal_bizapp"));
                }

            } else if (metaDataUtil.checkNumber(number)) {
                buffer.append(ResManager.loadKDString("您输入的“编码”已存在，请重新输入。\r\n", "DevportalUtil_65", "bos_devportal_bizapp"));
            }
        }

        // StringUtils.isBlank is applied to the localized name object itself.
        if (StringUtils.isBlank(name)) {
            buffer.append(ResManager.loadKDString("“名称”不能为空。\r\n", "DevportalUtil_66", "bos_devportal_bizapp"));
        }
        return buffer;
    }

    public static StringBuilder validateNameNumberAndEntity(String number, ILocaleString name, String pagemetaid) {
        StringBuilder buffer = new StringBuilder();

        // 数据实体保存页面非空判断
        if (StringUtils.isBlank(pagemetaid)) {
            // The page metadata message comes first, followed by the name and number messages for
            // a non-print page.
            buffer.append(ResManager.loadKDString("“页面元数据”不能为空。\r\n", "DevportalUtil_67", "bos_devportal_bizapp"));
        }
        buffer.append(validateNameAndNumber(number, name, false));

        return buffer;
    }

    public static Map<String, Object> copyMobleForm(String templateFormId, String bizAppId, String bizUnitId,
                                                    String number, LocaleString formName) {
        // This method and the three below forward their arguments unchanged to PageBuilder.
        return PageBuilder.copyMobleForm(templateFormId, bizAppId, bizUnitId, number, formName);
    }

    public static Map<String, Object> buildNewPage(Map<String, Object> map, String bizAppId, String bizUnitId,
                                                   IFormView view, boolean isPrintTemplate) {
        return PageBuilder.buildNewPage(map, bizAppId, bizUnitId, view, isPrintTemplate);
    }

    public static Map<String, Object> buildNewLayout(Map<String, Object> map, String bizAppId, String bizUnitId,
                                                     IFormView view, boolean isPrintTemplate) {
        return PageBuilder.buildNewLayout(map, bizAppId, bizUnitId, view, isPrintTemplate);
    }

    public static Map<String, Object> buildNewQueryModel(Map<String, Object> map, String bizAppId, String bizUnitId,
                                                         IFormView view) {
        return PageBuilder.buildNewQueryModel(map, bizAppId, bizUnitId, view);
    }

    public static DynamicObject createRecycleBinAppData(String appId, String bizAppNum, String operation) {
        // Bundles every deploy file of the app into JSON keyed by file name and stores it in a
        // bos_devp_recyclebin record with the app id, number, operation text, type "app", operator
        // and time. When the app has no deploy files, the bare new DynamicObject is returned with
        // nothing set.
        try {
            DynamicObject newDynamicObject = new DynamicObject();
            JSONObject obj = new JSONObject();
            List<DeployFile> list = MetadataDao.getAppDeployFile(appId);
            if (list != null && list.size() > 0) {
                //文件内容
                String dymMeta = list.get(0).getFileContent();
                //文件名称
                String dymFileName = list.get(0).getFileName();
                obj.put(dymFileName, dymMeta);
                for (int i = 1, len = list.size(); i < len; i++) {
                    String dymLangMeta = list.get(i).getFileContent();
                    String dymLangFileName = list.get(i).getFileName();
                    // A later file with the same name replaces the earlier entry in the JSON.
                    obj.put(dymLangFileName, dymLangMeta);
                }
                newDynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_devp_recyclebin");
                //16位
                String id = Uuid16.create().toString();
                newDynamicObject.set("id", id);
                // 删除应用时delid为应用id
                newDynamicObject.set("delid", appId);
                newDynamicObject.set("delnumber", bizAppNum);
                newDynamicObject.set("operation", operation + ResManager.loadKDString(",将应用删除", "DevportalUtil_68", "bos_devportal_bizapp"));
                newDynamicObject.set("type", "app");
                newDynamicObject.set("operator", Long.valueOf(RequestContext.get().getUserId()));
                // Formatting and parsing back drops milliseconds, e.g. 12:30:45.678 is stored as
                // 12:30:45.0.
                newDynamicObject.set("createdate", Timestamp.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
                newDynamicObject.set("deldata", obj);
            }
            return newDynamicObject;
        } catch (Exception e) {
            logger.info(e.getMessage());
            // Any failure is logged and rethrown as KDBizException with the message only.
            throw new KDBizException(e.getMessage());

        }
    }

    public static DynamicObject createRecycleBinFormData(String formId, String operation) {
        // Forwards to BizPageOperationUtil unchanged.
        return BizPageOperationUtil.createRecycleBinFormData(formId, operation);
    }

    public static DynamicObject createRecycleBinScriptData(String scriptId, String operation) {
        // Forwards to ScriptOperationUtil unchanged.
        return ScriptOperationUtil.createRecycleBinScriptData(scriptId, operation);
    }

    public static boolean createJsonFile(String jsonString, String filePath, String fileName) {
        // Writes the formatted JSON to filePath/fileName.json as UTF-8, creating parent folders
        // first. Returns false instead of throwing when the write fails.
        boolean flag = true;
        String fullPath = FileUtils.cleanString(filePath + File.separator + fileName + JSONTYPE);
        File file = new File(fullPath);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        //将json串格式化
        jsonString = formatJson(jsonString);
        // The path goes through checkFilePath, which turns "../" into "#", and through
        // FileUtils.cleanString.
        Path targetPath = Paths.get(FileUtils.cleanString(checkFilePath(fullPath)));
        // 将格式化后的字符串写入文件
        try (OutputStream outputStream = Files.newOutputStream(targetPath);
             OutputStreamWriter write = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {
            write.write(jsonString);
            write.flush();
        } catch (Exception e) {
            logger.error(e);
            flag = false;
        }
        return flag;
    }

    /**
     * 格式化json字符串
     *
     * @param json
     * @return
     */
    public static String formatJson(String json) {
        //格式化返回值
        StringBuilder result = new StringBuilder();

        //json长度
        int length = json.length();

        // Pretty-prints by scanning characters: openers break the line and indent one level
        // deeper, closers break, dedent and then break again unless a comma follows, and all other
        // characters are copied. Brackets inside string values are treated the same way, and
        // commas never break lines.
        int depth = 0;
        //每个字符
        char key = 0;

        //遍历输入字符串
        for (int i = 0; i < length; i++) {
            //获取s中的每个字符
            key = json.charAt(i);

            //如果当前字符是前方括号、前花括号做如下处理：
            if ((key == '[') || (key == '{')) {
                //如果前一个字符是":"，则先换行并缩进
                if ((i - 1 > 0) && (json.charAt(i - 1) == ':')) {
                    result.append('\n');
                    result.append(indent(depth));
                }
                //每出现一次前方括号，缩进次数增加一次
                result.append(key);
                result.append('\n');
                depth++;
                result.append(indent(depth));
            } else if ((key == ']') || (key == '}')) {
                //如果当前字符是后方括号、后花括号做如下处理：
                result.append('\n');
                // Unbalanced closers can make depth negative; indent then returns an empty string.
                depth--;
                result.append(indent(depth));
                result.append(key);
                if (((i + 1) < length) && (json.charAt(i + 1) != ',')) {
                    result.append('\n');
                }
            } else {
                result.append(key);
            }
        }

        // Example: {"a":[1,2]} gives "{\n   \"a\":\n   [\n      1,2\n   ]\n\n}", with the blank
        // line coming from the breaks after "]" and before "}".
        return result.toString();
    }

    /**
     * 默认3空格缩进
     *
     * @param depth
     * @return
     */
    private static String indent(int depth) {
        // Returns depth times three spaces; for example, depth 2 gives 6 spaces. A zero or
        // negative depth gives "".
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            result.append(SPACE);
        }
        return result.toString();
    }

    public static List<String> getAllAppIds(String inheritPath, String bizAppId) {
        // Returns the comma-separated inherit path ids followed by bizAppId. Unlike getBizAppIds
        // it does not check the app type or fall back to the parent id. Example: "a,b" and "c"
        // give [a, b, c]; a blank path gives [c].
        List<String> appIdList = new ArrayList<>();
        String[] inheritPathArr;
        List<String> inheritList = Collections.emptyList();
        if (StringUtils.isNotBlank(inheritPath)) {
            inheritPathArr = inheritPath.split(",");
            // Arrays.asList is fixed-size, so the result is copied into appIdList before bizAppId
            // is added.
            inheritList = Arrays.asList(inheritPathArr);
        }
        if (!inheritList.isEmpty()) {
            appIdList.addAll(inheritList);
        }
        appIdList.add(bizAppId);
        return appIdList;
    }

    public static String selectSourceVersion(String sql, final SqlParameter[] params, final String defaultVal) {

        // Returns the first column of the first row, or defaultVal when the query returns no rows;
        // further rows are ignored.
        return DB.query(DBRoute.meta, sql, params, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return rs.getString(1);
                } else {
                    return defaultVal;
                }
            }
        });
    }

    /**
     * 插入应用的开发版本号
     *
     * @param sqlList dev sql list
     */
    public static void insertDevVersion(List<String> sqlList) {
        // Runs each SQL string in order on the meta route with no parameters. The first failure
        // stops the rest and is rethrown as KDException; no transaction is opened here, and an
        // empty list runs nothing.
        List<SqlObject> list = new ArrayList<>();
        // The strings are wrapped only to be read back with getSql in the loop.
        sqlList.forEach(sql -> list.add(new SqlObject(sql, null)));
        if (list.size() > 0) {
            try {
                for (SqlObject sqlObject : list) {
                    DB.execute(DBRoute.meta, sqlObject.getSql(), null);
                }
            } catch (Exception e) {
                logger.info(e.getMessage());
                throw new KDException(e, BosErrorCode.sQL, String.format("Error:%s. sql:%s", e.getMessage(), "insertAppVersion"));
            }
        }
    }

    public static JSONArray getSelectedUnitPages(String bizAppId, String bizUnitId, String deviceType, String bizPageModelType, String sortBizPageGroupType) {
        // Page ids may come from the app and its inheritance chain, through the IN filter on
        // relation rows.
        JSONArray appIds = getBizAppIds(bizAppId);
        QFilter unitRelFormFilter = new QFilter(BIZUNIT, "=", bizUnitId);
        QFilter appRelFormFilter = new QFilter(BIZAPP, "in", appIds);
        QFilter[] unitRelFormFilters = new QFilter[]{unitRelFormFilter, appRelFormFilter};
        String unitrelformFields = BIZAPP + "," + BIZUNIT + "," + "form";
        JSONArray pageArray = new JSONArray();
        // The relation dataset is ordered by form id and closed when this block ends.
        try (DataSet unitRelFormDataSet = QueryServiceHelper.queryDataSet("bos_devportal_unitrelform",
                "bos_devportal_unitrelform", unitrelformFields, unitRelFormFilters, "form asc")) {
            // pageListSQLCondition reads the dataset completely before the try closes it.
            pageArray = pageListSQLCondition(bizAppId, bizUnitId, deviceType, bizPageModelType, sortBizPageGroupType, unitRelFormDataSet, appIds);
        }
        // When the dev_form_lock parameter is on, lock details are merged into the page list.
        boolean dev_form_lock = (Boolean) GitPermissionUtil.getParameter("dev_form_lock");
        if (dev_form_lock) {
            pageArray = GitLockAppUtil.getLockForms(bizAppId, bizUnitId, pageArray);
        }
        return pageArray;
    }

    /**
     * 根据条件过滤查询页面的框架sql
     *
     * @param bizAppId              应用id
     * @param bizUnitId             应用分组
     * @param deviceType            页面终端
     * @param bizPageModelType      模型类型
     * @param sortBizPageGroupType  排序字段
     * @param unitRelFormDataSet    关联页面id和应用功能包id以及应用id数据集
     * @param appIds                继承路径id
     * @return array
     */
    public static JSONArray pageListSQLCondition(String bizAppId, String bizUnitId, String deviceType,
                                                 String bizPageModelType, String sortBizPageGroupType, DataSet unitRelFormDataSet, JSONArray appIds) {

        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        List<AppFunctionPacketElement> appFunctionPacketList = appMetadata.getAppFunctionPackets();
        JSONArray jsonArray = new JSONArray();

        if (appFunctionPacketList != null && appFunctionPacketList.size() > 0) {
            // The unit type is bizUnitId's (null when the app has no such group). Without any
            // group, the result is empty.
            AppFunctionPacketElement unitObject = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
            String unitType = unitObject == null ? null : unitObject.getType();
            // "web" excludes model types starting with Mob and "phone" keeps only those; any other
            // value leaves a null entry in the filter array.
            QFilter deviceMobFilter = null;
            if ("web".equals(deviceType)) {
                deviceMobFilter = new QFilter(MODELTYPE, "not like", "Mob%");
            } else if ("phone".equals(deviceType)) {
                deviceMobFilter = new QFilter(MODELTYPE, "like", "Mob%");
            }

            QFilter pageModelFilter = null;
            QFilter pageModelFilter1 = null;
            QFilter pageModelFilter2 = null;
            QFilter pageModelFilter3 = null;
            QFilter pageModelFilter4 = null;
            QFilter pageModelFilter5 = null;
            QFilter[] formMetaFilters = null;
            QFilter appRelFormFilter = new QFilter(BIZAPPID, "in", appIds);
            boolean pclayout = false;
            // With a blank model type, formMetaFilters stays null, so the form query has no filter
            // of its own and only the join with the relation rows limits the pages.
            if (StringUtils.isNotBlank(bizPageModelType)) {
                // Any model type starting with "Parameter" matches all parameter models through a
                // LIKE filter.
                if (bizPageModelType.startsWith("Parameter")) {
                    pageModelFilter = new QFilter(MODELTYPE, "like", "Parameter%");
                    formMetaFilters = new QFilter[]{deviceMobFilter, pageModelFilter, appRelFormFilter};
                } else {
                    if ("AllFormModel".equals(bizPageModelType)) {
                        pageModelFilter = null;
                        formMetaFilters = new QFilter[]{deviceMobFilter, appRelFormFilter};
                    } else if ("OthersModel".equals(bizPageModelType)) {
                        pageModelFilter = new QFilter(MODELTYPE, "=", "WidgetFormModel");
                        pageModelFilter1 = new QFilter(MODELTYPE, "=", "UserGuideFormModel");
                        pageModelFilter2 = new QFilter(MODELTYPE, "=", "MobUserGuideFormModel");
                        pageModelFilter3 = new QFilter(MODELTYPE, "=", "BalanceModel");
                        pageModelFilter4 = new QFilter(MODELTYPE, "=", "QueryListModel");
                        pageModelFilter5 = new QFilter(MODELTYPE, "=", "LogBillFormModel");
                        // OthersModel matches any one of six model types by chaining OR filters.
                        formMetaFilters = new QFilter[]{deviceMobFilter, appRelFormFilter, pageModelFilter.or(pageModelFilter1).or(pageModelFilter2).or(pageModelFilter3).or(pageModelFilter4).or(pageModelFilter5)};
                    } else if ("PCLayoutModel".equals(bizPageModelType)) {
                        // PCLayoutModel excludes print and query list models; pclayout also makes
                        // getPageListSQL skip entity pages and mobile pages.
                        pageModelFilter = new QFilter(MODELTYPE, "!=", PRINTMODEL);
                        pageModelFilter1 = new QFilter(MODELTYPE, "!=", "QueryListModel");
                        formMetaFilters = new QFilter[]{deviceMobFilter, pageModelFilter, pageModelFilter1, appRelFormFilter};
                        pclayout = true;
                    } else {
                        // Any other value is matched exactly against the model type.
                        pageModelFilter = new QFilter(MODELTYPE, "=", bizPageModelType);
                        formMetaFilters = new QFilter[]{deviceMobFilter, pageModelFilter, appRelFormFilter};
                    }
                }
            }

            // 查询表单元数据
            String formMetaFields = "id,number,name," + MODELTYPE + "," + VERSION + "," + BASEDATAFIELD + "," + "type" +
                    "," + PARENTID + "," + CREATEDATE + "," + MODIFYDATE + "," + MODIFIERID + "," + MASTERID +
                    "," + ISEXTENDED + "," + ISINHERIT + "," + ENABLED;

            // 过滤收藏
            long userId = Long.parseLong(RequestContext.get().getUserId());
            // Shortcuts of the current user are joined later to mark collected pages.
            QFilter shortcutFilter = new QFilter("user", "=", userId);
            QFilter[] shortcutFilters = {shortcutFilter};
            String shortcutFields = "bizapp,bizpage";
            // Creation and modification dates sort newest first, other fields ascending, and a
            // blank sort field falls back to number ascending. Example: "name" gives "name asc".
            String orderby = sortBizPageGroupType + " asc";
            if (StringUtils.isNotBlank(sortBizPageGroupType)) {
                if (CREATEDATE.equals(sortBizPageGroupType) || MODIFYDATE.equals(sortBizPageGroupType)) {
                    orderby = sortBizPageGroupType + " desc";
                }
            } else {
                orderby = NUMBER + " asc";
            }

            // 表单基本信息表
            try (DataSet formMetaDataSet = QueryServiceHelper.queryDataSet("bos_formmeta",
                    "bos_formmeta", formMetaFields, formMetaFilters, "number asc")) {
                // 收藏表
                try (DataSet shortcutDataSet = QueryServiceHelper.queryDataSet(BOS_DEVPORTAL_SHORTCUT,
                        BOS_DEVPORTAL_SHORTCUT, shortcutFields, shortcutFilters, "bizpage asc")) {
                    // The form dataset's own number order is replaced by the orderby applied after
                    // the joins.
                    jsonArray = getPageListSQL(bizAppId, unitType, unitRelFormDataSet, formMetaDataSet, shortcutDataSet, orderby, pclayout);
                }
            }
        }
        return jsonArray;
    }

    /**
     * 页面查询sql
     *
     * @param bizAppId                应用id
     * @param unitType                功能分组类型
     * @param unitRelFormDataSet      关联页面id和应用功能包id以及应用id数据集
     * @param formMetaDataSet         基础页面信息数据集
     * @param shortcutDataSet         收藏夹数据集
     * @param orderby                 排序
     * @param layout                  是否是PCLayout类型的页面过滤
     * @return                        json array
     */
    public static JSONArray getPageListSQL(String bizAppId, String unitType, DataSet unitRelFormDataSet,
                                           DataSet formMetaDataSet, DataSet shortcutDataSet, String orderby, boolean layout) {
        // Joins the relation rows with the form records and then with the user's shortcuts, turns
        // each row into a page JSON, then fills blank names and modifier names with two bulk
        // loads. Dates are formatted as yyyy-MM-dd HH:mm:ss.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String appType = metadata.getDevType();
        Long industryId = metadata.getIndustryId();
        // An industry id of null or 0 means the app has no industry.
        boolean isIndustry = industryId != null && industryId != 0;

        // The inner join keeps relation rows whose form exists in the filtered form set; the left
        // join on form = bizpage keeps every page and sets bizpage only where the user has a
        // shortcut.
        DataSet result = unitRelFormDataSet.join(formMetaDataSet, JoinType.INNER).on("form", "id")
                .select(new String[]{BIZUNIT, "form", BIZAPP},
                        new String[]{"id", NUMBER, "name", MODELTYPE, VERSION, BASEDATAFIELD, "type", PARENTID,
                                CREATEDATE, MODIFYDATE, MODIFIERID, MASTERID, ISEXTENDED, ISINHERIT, ENABLED}).finish()
                .join(shortcutDataSet, JoinType.LEFT).on("form", BIZPAGE)
                .select(new String[]{"id", NUMBER, "name", BIZUNIT, MODELTYPE, VERSION, BASEDATAFIELD,
                                "type", PARENTID, CREATEDATE, MODIFYDATE, MODIFIERID, MASTERID, ISEXTENDED, ISINHERIT, ENABLED, BIZAPP},
                        new String[]{BIZPAGE}).finish().orderBy(new String[]{orderby});
        // try-with-resources closes the joined dataset after the rows are read.
        try (DataSet resultSet = result) {
            JSONArray pageArray = new JSONArray();
            Set<Long> userIds = new HashSet<>();
            Map<String, ILocaleString> missingFormNames = new HashMap<>(16);
            Iterator<Row> iter = resultSet.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                String formId = row.getString("id");
                String basedatafield = row.getString(BASEDATAFIELD);
                String modeltype = row.getString(MODELTYPE);

                // 布局过滤时跳过实体页面
                if (layout && formId.equals(basedatafield)) {
                    continue;
                }

                // Mobile models are also left out in layout mode.
                if (layout && modeltype.startsWith("Mob")) {
                    continue;
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", formId);
                jsonObject.put(NUMBER, row.getString(NUMBER));
                // A blank name is sent as "" for now and its id remembered so all such names are
                // loaded together after the loop.
                if (StringUtils.isBlank(row.getString("name"))) {
                    jsonObject.put("name", "");
                    missingFormNames.put(formId, null);
                } else {
                    jsonObject.put("name", row.getString("name"));
                }
                jsonObject.put("bizunitid", row.getString(BIZUNIT));
                // 标记移动端表单
                if (modeltype.startsWith("Mob")) {
                    // The Mob prefix of the model type marks mobile pages.
                    jsonObject.put("ismobile", Boolean.TRUE);
                } else {
                    jsonObject.put("ismobile", Boolean.FALSE);
                }
                jsonObject.put(VERSION, row.getString(VERSION));
                Boolean enabled = row.getBoolean(ENABLED);
                jsonObject.put(ENABLED, enabled);
                MetaDataUtil metaDataUtil = new MetaDataUtil();

                String parentId = row.getString(PARENTID);
                jsonObject.put(PARENTID, parentId);
                // The parent's number is looked up one row at a time.
                if (StringUtils.isNotBlank(parentId)) {
                    jsonObject.put("parentnumber", metaDataUtil.getNumberById(parentId));
                }
                // 判断是否为布局页面
                String entityId = row.getString(BASEDATAFIELD);
                jsonObject.put("entityid", entityId);
                // A bill or base form whose entity id differs from its own id is reported as a
                // layout with model type "PCLayout".
                if (!formId.equals(entityId) && ("BillFormModel".equals(modeltype) || "BaseFormModel".equals(modeltype))) {
                    jsonObject.put("isLayout", Boolean.TRUE);
                    jsonObject.put(MODELTYPE, "PCLayout");
                } else {
                    jsonObject.put("isLayout", Boolean.FALSE);
                    jsonObject.put(MODELTYPE, modeltype);

                    // A print model bound to another entity reports that entity as its parent,
                    // replacing the parentid set above.
                    if (PRINTMODEL.equals(modeltype) && !formId.equals(entityId) && StringUtils.isNotBlank(entityId)) {
                        jsonObject.put("parentnumber", metaDataUtil.getNumberById(entityId));
                        jsonObject.put(PARENTID, entityId);
                    }
                }

                boolean isextended = row.getBoolean(ISEXTENDED);
                boolean isinherit = row.getBoolean(ISINHERIT);
                jsonObject.put(ISEXTENDED, isextended);
                jsonObject.put(ISINHERIT, isinherit);

                String devType = row.getString("type");
                // A blank type counts as "0".
                if (StringUtils.isBlank(devType)) {
                    devType = "0";
                }
                // In a type "2" app: an own type "2" page is devtype "2", an own type "0" page is
                // devtype "3", and pages from other apps in the chain are devtype "1", tagged "2"
                // when they are themselves type "2". Example: a master's type "2" page seen from
                // the extension app gives devtype "1" with tag "2".
                if ("2".equals(appType)) {
                    // 判断扩展页面
                    if ("2".equals(devType) && row.getString(BIZAPP).equals(bizAppId)) {
                        // 扩展页面
                        jsonObject.put(DEVTYPE, "2");
                    } else if ("0".equals(devType) && row.getString(BIZAPP).equals(bizAppId)) {
                        //新建页面
                        jsonObject.put(DEVTYPE, "3");
                    } else {
                        // 继承页面 type字段为下面进行详细分类再次判断是否被扩展继承
                        jsonObject.put(DEVTYPE, "1");
                        if ("2".equals(devType)) {
                            // 继承扩展页面
                            jsonObject.put("tag", "2");
                        }
                    }
                } else {
                    // In other apps the stored type is sent as it is.
                    jsonObject.put(DEVTYPE, devType);
                }
                if (unitType != null) {
                    jsonObject.put("unitType", unitType);
                }
                if (row.getDate(CREATEDATE) != null) {
                    jsonObject.put(CREATEDATE, sdf.format(row.getDate(CREATEDATE)));
                }
                // 修改时间为空时取创建时间
                if (row.getDate(MODIFYDATE) != null) {
                    jsonObject.put(MODIFYDATE, sdf.format(row.getDate(MODIFYDATE)));
                } else {
                    // A page never modified shows its creation time, or no value when that is
                    // absent too.
                    jsonObject.put(MODIFYDATE, jsonObject.get(CREATEDATE));
                }

                // 收藏
                boolean isCollection = false;
                // A non-null bizpage comes only from a matching shortcut row, so it marks the page
                // as collected.
                if (row.getString(BIZAPP) != null && row.getString(BIZPAGE) != null) {
                    isCollection = true;
                }
                jsonObject.put("isCollection", isCollection);
                String modifierid = row.getString(MODIFIERID);
                if (StringUtils.isNotBlank(modifierid)) {
                    // Modifier ids are gathered so all user names can be loaded in one query.
                    userIds.add(Long.valueOf(modifierid));
                    jsonObject.put(MODIFIERID, modifierid);
                }
                jsonObject.put(MASTERID, row.getString(MASTERID));
                // 通过配置项判断页面下拉列表中是否展示SVN新建入口
                String codeManageType = getCodeManageTypeByBizAppId(bizAppId);
                jsonObject.put(CODEMANAGE, codeManageType);
                jsonObject.put("isindustry", isIndustry);
                pageArray.add(jsonObject);
            }
            // 获取修改人名称和缺失的表单名称
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", userIds.toArray())};
            Map<Object, DynamicObject> userObjects = BusinessDataServiceHelper.loadFromCache("bos_user",
                    "id,name", filters);

            QFilter[] formIdFilter = new QFilter[]{new QFilter("id", "in", missingFormNames.keySet().toArray())};
            // Names for pages that came back blank are loaded in one call.
            DynamicObject[] formObjs = BusinessDataServiceHelper.load("bos_formmeta", "id,name", formIdFilter);
            for (DynamicObject formObj : formObjs) {
                missingFormNames.put(formObj.getPkValue().toString(), formObj.getLocaleString("name"));
            }

            // Second pass: fills the loaded names and turns modifierid into modifiername. An id
            // with no matching user gets the localized administrator text, and modifierid is
            // removed in every case, so it never reaches the client.
            for (int i = 0; i < pageArray.size(); i++) {
                JSONObject pageItem = pageArray.getJSONObject(i);
                String modifierid = pageItem.getString(MODIFIERID);
                boolean hasFindUser = false;
                ILocaleString name = missingFormNames.get(pageItem.getString("id"));
                if (name != null) {
                    pageItem.put("name", name.getLocaleValue());
                }
                if (StringUtils.isNotBlank(modifierid)) {
                    // A linear scan over the loaded users for each page.
                    for (Object userId : userObjects.keySet()) {
                        DynamicObject user = userObjects.get(userId);
                        if (modifierid.equals(user.getString("id"))) {
                            pageItem.put("modifiername", user.getString("name"));
                            pageItem.remove(MODIFIERID);
                            hasFindUser = true;
                            break;
                        }
                    }
                    if (!hasFindUser) {
                        pageItem.put("modifiername", ResManager.loadKDString("管理员", "DevportalUtil_69", "bos_devportal_bizapp"));
                        pageItem.remove(MODIFIERID);
                    }
                } else {
                    pageItem.remove(MODIFIERID);
                }

            }
            return pageArray;
        }
    }

    /**
     * 挂分组
     *
     * @param pnode
     * @param childNode
     * @return
     */
    public static TreeNode buildNode(TreeNode pnode, List<TreeNode> childNode) {
        // Collects the current leaf nodes of the tree by id, then appends each child node to the
        // leaf whose id equals its parent id. Nodes whose parent is not a leaf are dropped. The
        // map is built once, so nodes added here cannot receive children. Example: leaves A and B
        // with c1 and c2 under A and c3 under c1 put c1 and c2 under A and drop c3.
        Map<String, TreeNode> leafNodeMap = new HashMap<>();
        getLeafNodes(leafNodeMap, pnode);

        for (int i = 0; i < childNode.size(); i++) {
            TreeNode cnode = childNode.get(i);
            String parentID = cnode.getParentid();
            TreeNode parNode = leafNodeMap.get(parentID);
            if (parNode != null) {
                int seq = 0;
                // seq is the current child count, so each new child is added last.
                if (parNode.getChildren() != null) {
                    seq = parNode.getChildren().size();
                }
                parNode.addChild(seq, cnode);
            }
        }
        return pnode;
    }

    public static void getLeafNodes(Map<String, TreeNode> map, TreeNode node) {
        // A node with a non-null but empty child list is neither recursed into nor counted as a
        // leaf.
        if (node.getChildren() != null) {
            Iterator<TreeNode> it = node.getChildren().iterator();
            while (it.hasNext()) {
                TreeNode childNode = it.next();
                getLeafNodes(map, childNode);
            }
        } else {
            // Nodes with the same id replace each other in the map, and the last one visited wins.
            map.put(node.getId(), node);
        }
    }

    /**
     * 新增公共方法（路径问题）
     *
     * @param path
     * @return
     */
    public static String checkFilePath(String path) {
        // Replaces every "../" with "#" and leaves the rest unchanged; e.g. "a/../b" becomes
        // "a/#b".
        return path.replace("../", "#");
    }

    /**
     * 导出文件格式校验
     *
     * @param str
     * @return
     */
    public static String filenameFilter(String str) {
        Pattern filePattern = Pattern.compile("[\\\\/:*?\"<>|]");
        // Removes the characters \ / : * ? " < > | and returns null for null. Example: "a:b?.txt"
        // becomes "ab.txt".
        return str == null ? null : filePattern.matcher(str).replaceAll("");
    }

    /**
     * 判断当前环境是开发模式
     *
     * @return
     */
    public static boolean isDevelopEnv() {
        // This and the three methods below forward to DevportalCommonUtil.
        return DevportalCommonUtil.isDevelopEnv();
    }


    /**
     * 判断是否为git
     *
     * @return
     */
    public static boolean isGitManageType() {
        return DevportalCommonUtil.isGitManageType();
    }

    /**
     * 获取git公共元数据仓库地址
     *
     * @return
     */
    public static String getGitCommonRemoteUrl() {
        return DevportalCommonUtil.getGitCommonRemoteUrl();
    }

    /**
     * 判断是否为git并行模式
     *
     * @return
     */
    public static boolean isGitMultiParallel() {
        return DevportalCommonUtil.isGitMultiParallel();
    }

    private static void writeLog(String formId, String formNumber, long logId) {
        try {
            // Records a form log entry with operation code 6 under the shared log id; any failure
            // is logged at info level and swallowed, so logging never stops the app deletion.
            MetadataLogService logService = ServiceFactory.getService(MetadataLogService.class);
            logService.addMetaLog(formId, formNumber, 6, logId, MetaType.Form.getValue());
        } catch (Exception e) {
            logger.info(e.getMessage());
        }
    }
}
