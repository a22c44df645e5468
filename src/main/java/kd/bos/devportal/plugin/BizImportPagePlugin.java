/*
 * Lets a user upload zipped page packages and deploy their dynamic-form metadata (entries ending
 * in dym or dymx) into a chosen function group of an app. upload and remove keep a JSON array in
 * the page cache under "urlarr", in which each element maps one uploaded file name to its
 * temp-file URL. confirm reads that array and, for each package, first inspects the archive's
 * first entry to refuse application packages. It then deserializes, checks the ISV of, deploys and
 * logs every form entry inside one transaction per package, and rebuilds runtime metadata only
 * after a commit. The target group starts as the opener's bizunitid and can be changed through a
 * modal chooser whose result closedCallBack writes back to the model.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.mservice.svc.attach.IAttachmentPanel;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * Upload state is kept as a JSON string in the page cache rather than in instance fields, so
 * upload, remove and confirm all read and rewrite that one "urlarr" entry.
 */
public class BizImportPagePlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * Resource project id passed with every message key to ResManager.loadKDString.
     */
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final Log logger = LogFactory.getLog(BizImportPagePlugin.class);

    private static final String IMPORTPOSITION = "importposition";
    private static final String BIZAPPID = "bizappid";
    private static final String BIZUNITID = "bizunitid";
    private static final String URLARR = "urlarr";
    /**
     * Size in bytes of the buffer confirm allocates for each archive entry.
     */
    private long LIMIT_SIZE = 5 * 1024 * 1024;

    @Override
    public void registerListener(EventObject e) {
        // The import button reaches click() and starts confirm().
        this.addClickListeners(new String[]{"importbizpage"});
        IAttachmentPanel attachmentPanel = (IAttachmentPanel)this.getView().getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
        TextEdit importPositionEdit = (TextEdit)this.getView().getControl("importposition");
        // The button inside the importposition field also arrives at click(), which opens the
        // function-group chooser.
        importPositionEdit.addButtonClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String bizAppId = (String)parameter.getCustomParam(BIZAPPID);
        String bizUnitId = (String)parameter.getCustomParam(BIZUNITID);
        // The opener's bizappid and bizunitid pick the default import target: the packet's
        // localized name is only displayed in importposition, while the id goes to bizunitid,
        // which confirm and chooseUnit read back from the model.
        AppFunctionPacketElement functionPacket = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
        String bizunitName = functionPacket.getName().getLocaleValue();
        this.getModel().setValue("importposition", bizunitName);
        this.getModel().setValue("bizunitid", bizUnitId);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        // Keys are control keys: importbizpage from the click listener, importposition from the
        // text-edit button listener registered above.
        switch(key) {
            case "importbizpage":
                this.confirm();
                break;
            case "importposition":
                this.chooseUnit();
            default:
        }

    }

    public void upload(UploadEvent evt) {
        // A null event or null URL list is reported with the same file-server configuration
        // message, and the cache is left unchanged.
        if(evt == null) {

            this.getView().showErrorNotification(ResManager.loadKDString("文件上传失败，请确认文件服务器zk配置是否正确。", "BizImportPagePlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else {
            Object[] urls = evt.getUrls();
            if(urls == null) {

                this.getView().showErrorNotification(ResManager.loadKDString("文件上传失败，请确认文件服务器zk配置是否正确。", "BizImportPagePlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            } else {

                // Each uploaded file becomes a one-key object {name: url}. For example, with the
                // cache holding [{"a.zip":"u1"}], re-uploading a.zip as u2 drops the old object
                // and appends the new one, leaving [{"a.zip":"u2"}].
                for (int n=0;n<urls.length;n++) {
                    Map<?,?> urlMsg = (Map<?, ?>) urls[n];
                    String urlName = (String)urlMsg.get("name");
                    String url = (String)urlMsg.get("url");
                    JSONArray urlArr = new JSONArray();
                    JSONObject urlObj = new JSONObject();
                    urlObj.put(urlName,url);
                    urlArr.add(urlObj);
                    // parseArray yields null when nothing is cached yet, which sends the first
                    // upload to the else branch that stores a fresh one-element array.
                    JSONArray urlCacheArr = JSONArray.parseArray(this.getPageCache().get("urlarr"));
                    if(urlCacheArr != null&&urlCacheArr.size()>0) {
                        for (int i=0;i<urlCacheArr.size();i++) {
                            JSONObject urlCacheObj = (JSONObject)urlCacheArr.get(i);
                            // File names act as keys, so an object for the same name is removed
                            // before the new one is appended.
                            if(urlCacheObj.containsKey(urlName)) {
                                urlCacheArr.remove(urlCacheObj);
                            }
                        }
                        urlCacheArr.addAll(urlArr);
                        this.getPageCache().put("urlarr",urlCacheArr.toJSONString());
                    }else{
                        this.getPageCache().put("urlarr",urlArr.toJSONString());
                    }
                }
            }
        }
    }

    public void remove(UploadEvent evt) {
        // Only the first URL of the event is used; its file name is the key matched against the
        // cached objects.
        Map<?,?> urlMsg = (Map<?, ?>) evt.getUrls()[0];
        String urlName = (String)urlMsg.get("name");
        JSONArray urlCacheArr = JSONArray.parseArray(this.getPageCache().get("urlarr"));
        // When the cache is missing or empty there is nothing to remove and the cache is not
        // written.
        if(urlCacheArr != null&&urlCacheArr.size()>0) {
            for (int i=0;i<urlCacheArr.size();i++) {
                JSONObject urlCacheObj = (JSONObject)urlCacheArr.get(i);
                if(urlCacheObj.containsKey(urlName)) {
                    urlCacheArr.remove(urlCacheObj);
                }
            }
            this.getPageCache().put("urlarr",urlCacheArr.toJSONString());
        }
    }

    private void confirm() {
        // A null or empty cached array means nothing was uploaded, which ends in the tip
        // notification in the final else branch.
        JSONArray urlArr = JSONArray.parseArray(this.getPageCache().get("urlarr"));
        JSONObject message = new JSONObject();
        String bizunitId = (String)this.getModel().getValue("bizunitid");
        String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizappid");
        // Stays empty unless a runtime rebuild succeeds and supplies the form number returned to
        // the parent.
        String number = "";
        // 获取日志id,用于关联本次导入的所有日志数据，通过全局主键生成
        long logId = DB.genGlobalLongId();
        if(urlArr != null&&urlArr.size()>0) {
            for(int i = 0; i < urlArr.size(); ++i) {
                JSONObject urlObj = (JSONObject)urlArr.get(i);
                // Each cached object holds one file name, so this iterator normally yields one
                // name.
                Iterator<String> iterator = urlObj.keySet().iterator();

                while(iterator.hasNext()) {
                    String urlName = iterator.next();
                    String url = urlObj.getString(urlName);
                    logger.info("url="+url);
                    ZipEntry zEntry = null;
                    // The same URL is opened twice: once here to check the first entry only, then
                    // again below to read every entry for deployment.
                    TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                    logger.info("cache="+cache);
                    String formId = null;
                    String oldUnitId = null;
                    // 需要重建运行期元数据的表单id
                    String curRebuildFormId = "";

                    String pageNum = "";
                    try(InputStream inputStream = cache.getInputStream(url);
                        ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
                        // Only the archive's first entry is inspected; a first entry named
                        // kdpkgs.xml, or a .zip whose name starts with "dm", is refused with a tip
                        // and confirm returns without deploying anything.
                        if((zEntry = zipInputStream.getNextEntry()) != null) {
                            String metaName = zEntry.getName();
                            if("kdpkgs.xml".equals(metaName)){
                                this.getView().showTipNotification(ResManager.loadKDString("请勿安装应用。", "BizImportPagePlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                                return;
                            }
                            if(metaName.endsWith(".zip")&&metaName.startsWith("dm")){
                                this.getView().showTipNotification(ResManager.loadKDString("请勿安装应用。", "BizImportPagePlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                                return;
                            }
                        }else{
                            // An archive with no entries ends confirm with an error message.
                            this.getView().showErrorNotification(ResManager.loadKDString("导入信息获取失败。", "BizImportPagePlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                            return;
                        }
                    }catch(IOException e){
                        this.getView().showErrorNotification(ResManager.loadKDString("导入信息获取失败。", "BizImportPagePlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0])+e.getMessage());
                        return;
                    }catch(Exception e){
                        this.getView().showErrorNotification(ResManager.loadKDString("导入信息获取失败。", "BizImportPagePlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                        return;
                    }

                    // 获取事务标签
                    TXHandle tx = TX.required("mdl_BizImportPagePlugin_confirm");
                    boolean deployed = false;
                    try(InputStream inStream = cache.getInputStream(url);
                        ZipInputStream zipIn = new ZipInputStream(inStream)) {

                        // getNextEntry returns each entry in turn, and zipIn.read() then reads
                        // only that entry's data.
                        while((zEntry = zipIn.getNextEntry()) != null) {
                            if(!zEntry.isDirectory()) {
                                String metaName = zEntry.getName();
                                // Entry names are normalized to forward slashes; where
                                // File.separator is already "/", this replace has no effect.
                                metaName = metaName.replace(File.separator, "/");
                                logger.info("metaName="+metaName);
                                int readByte =0,len = 0;
                                // Sized once per entry at LIMIT_SIZE, 5 * 1024 * 1024 = 5,242,880
                                // bytes; an entry whose uncompressed content is longer than this
                                // runs past the buffer end while bytes are copied in.
                                byte[] buf = new byte[(int)LIMIT_SIZE];
                                //只导入动态表单
                                if(!metaName.endsWith("dym")&&!metaName.endsWith("dymx")){
                                    continue;
                                }
                                // read() returns -1 at the end of the current entry, not of the
                                // whole archive. A 3,000-byte entry, for example, leaves len at
                                // 3000, and only those bytes are decoded below.
                                while ((readByte = zipIn.read()) != -1) {
                                    buf[len] = (byte) readByte;
                                    len++;
                                }

                                // Entry bytes are decoded as UTF-8 before deserializing or
                                // deploying.
                                String content = new String(buf,0,len, StandardCharsets.UTF_8);
                                // Only dym entries are deserialized and checked. A dymx entry goes
                                // straight to deployment and logging with the formId and pageNum
                                // left by the latest dym entry, which are null and "" if no dym
                                // entry has come before it.
                                if (metaName.endsWith("dym")) {
                                    DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
                                    serializer.setColloctionIgnorePKValue(true);
                                    DeployMetadata deployNew = (DeployMetadata) serializer.deserializeFromString(content, null);
                                    // The first design meta supplies the ISV, page number and
                                    // development type used for the checks and messages below.
                                    DesignMeta meta = deployNew.getDesignMetas().get(0);
                                    String metaISV = meta.getIsv();
                                    pageNum = meta.getNumber();
                                    formId = deployNew.getId();
                                    QFilter qFilter = new QFilter("form", "=", formId);
                                    // If a unit-relation row exists for this form id, its current
                                    // bizunit is captured as oldUnitId and returned to the parent.
                                    if (QueryServiceHelper.exists("bos_devportal_unitrelform", new QFilter[]{qFilter})) {
                                        oldUnitId = BusinessDataServiceHelper.loadSingle("bos_devportal_unitrelform", "bizunit", new QFilter[]{qFilter}).getString("bizunit");
                                    }

                                    // 开发类型为2时按主表单id重建，否则按当前表单id重建
                                    String devType = meta.getDevType();
                                    if("2".equals(devType)){
                                        curRebuildFormId = deployNew.getMasterId();
                                    }else{
                                        curRebuildFormId = formId;
                                    }
                                    // A blank ISV or one differing from the app's ISV throws
                                    // KDException, which the KDException catch turns into a
                                    // rollback and an ERROR message containing the reason.
                                    if (StringUtils.isBlank(metaISV)) {
                                        throw new KDException(new ErrorCode("devp_isv", ResManager.loadKDString("当前导入页面\"", "BizImportPagePlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]) + pageNum + ResManager.loadKDString("\"的开发商标识为空，请检查。", "BizImportPagePlugin_6", BOS_DEVPORTAL_PLUGIN, new Object[0])), new Object[0]);
                                    }

                                    String appIsv = AppUtils.getIsvByAppId(bizAppId);
                                    if (!appIsv.equals(metaISV)) {
                                        throw new KDException(new ErrorCode("devp_isv", ResManager.loadKDString("当前导入页面\"", "BizImportPagePlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]) + pageNum + ResManager.loadKDString("\"的开发商标识为\"", "BizImportPagePlugin_7", BOS_DEVPORTAL_PLUGIN, new Object[0]) + metaISV + ResManager.loadKDString("\"，与当前应用的开发商标识\"", "BizImportPagePlugin_8", BOS_DEVPORTAL_PLUGIN, new Object[0]) + appIsv + ResManager.loadKDString("\"不一致，无法导入。", "BizImportPagePlugin_9", BOS_DEVPORTAL_PLUGIN, new Object[0])), new Object[]{ResManager.loadKDString("部署页面不属于当前开发商。", "BizImportPagePlugin_10", BOS_DEVPORTAL_PLUGIN, new Object[0])});
                                    }
                                }
                                // 发布元数据
                                MetadataDao.deployMetadata(content,bizunitId,bizAppId);
                                // 保存导入日志
                                writeLog(formId,pageNum, content, logId);
                            }

                        }
                        // Reached only when every entry was deployed without an exception; this
                        // flag gates the runtime rebuild after the transaction closes.
                        deployed = true;
                    } catch(NullPointerException e) {
                        tx.markRollback();
                        // Until a dym entry has given the page code (pageNum), these messages
                        // fall back to curRebuildFormId.
                        if(StringUtils.isNotBlank(pageNum)) {
                            message.put("ERROR", ResManager.loadKDString("表单\"", "BizImportPagePlugin_11", BOS_DEVPORTAL_PLUGIN, new Object[0]) + pageNum + ResManager.loadKDString("\"导入失败。", "BizImportPagePlugin_12", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                        } else {
                            message.put("ERROR", ResManager.loadKDString("表单\"", "BizImportPagePlugin_11", BOS_DEVPORTAL_PLUGIN, new Object[0]) + curRebuildFormId + ResManager.loadKDString("\"导入失败。", "BizImportPagePlugin_12", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                        }
                    } catch(KDException e) {
                        tx.markRollback();
                        String retInfo = "";
                        if(StringUtils.isNotBlank(pageNum)) {
                            retInfo = ResManager.loadKDString("表单\"", "BizImportPagePlugin_11", BOS_DEVPORTAL_PLUGIN, new Object[0]) + pageNum + ResManager.loadKDString("\"导入失败。原因为：", "BizImportPagePlugin_13", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                        } else {
                            retInfo = ResManager.loadKDString("表单\"", "BizImportPagePlugin_11", BOS_DEVPORTAL_PLUGIN, new Object[0]) + curRebuildFormId + ResManager.loadKDString("\"导入失败。原因为：", "BizImportPagePlugin_13", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                        }
                        message.put("ERROR", retInfo + e.getMessage());
                    } catch (OrmException e){
                        tx.markRollback();
                        String retInfo = ResManager.loadKDString("请上传正确的页面文件。", "BizImportPagePlugin_16", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                        logger.error("页面元数据反序列化出错"+e.getMessage());
                        message.put("ERROR",retInfo);
                    }catch(Exception e) {
                        tx.markRollback();
                        String retInfo = "";
                        // An SQLException is reported as a duplicate page-code failure. Any other
                        // exception appends its own message to the failure text.
                        if(e instanceof SQLException) {
                            if(StringUtils.isNotBlank(pageNum)) {
                                retInfo = ResManager.loadKDString("表单\"", "BizImportPagePlugin_11", BOS_DEVPORTAL_PLUGIN, new Object[0]) + pageNum + ResManager.loadKDString("\"导入失败。原因为：", "BizImportPagePlugin_13", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                            } else {
                                retInfo = ResManager.loadKDString("表单\"", "BizImportPagePlugin_11", BOS_DEVPORTAL_PLUGIN, new Object[0]) + curRebuildFormId + ResManager.loadKDString("\"导入失败。原因为：", "BizImportPagePlugin_13", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                            }

                            message.put("ERROR", retInfo + ResManager.loadKDString("系统中已经存在相同“页面编码”的表单。", "BizImportPagePlugin_17", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                        } else {
                            if(StringUtils.isNotBlank(pageNum)) {
                                retInfo = ResManager.loadKDString("表单\"", "BizImportPagePlugin_11", BOS_DEVPORTAL_PLUGIN, new Object[0]) + pageNum + ResManager.loadKDString("\"导入失败。原因为：", "BizImportPagePlugin_13", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                            } else {
                                retInfo = ResManager.loadKDString("表单\"", "BizImportPagePlugin_11", BOS_DEVPORTAL_PLUGIN, new Object[0]) + curRebuildFormId + ResManager.loadKDString("\"导入失败。原因为：", "BizImportPagePlugin_13", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                            }

                            message.put("ERROR", retInfo + e.getMessage());
                        }
                    } finally {
                        // The transaction is closed on every path, after any rollback mark set
                        // above.
                        tx.close();
                    }


                    // Runs after the transaction is closed, and only when it committed: a rolled
                    // back import is neither rebuilt nor reported as a success. A runtime metadata
                    // failure is reported under RUNTIMEERROR and does not undo the committed
                    // import. Clearing the sub-runtime metadata comes before the rebuild.
                    if (deployed) {
                        try {
                            // The rebuild target is the master form id when devType is "2",
                            // otherwise the imported form's own id.
                            List<String>formIdList = new ArrayList<>();
                            formIdList.add(curRebuildFormId);
                            MetadataDao.clearSubRuntimeMeta(formIdList);
                            MetadataDao.rebuildRuntimeMetaById(curRebuildFormId);
                            number = MetadataDao.getNumberById(curRebuildFormId);
                            message.put("SUCCESS", ResManager.loadKDString("导入成功。", "BizImportPagePlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                        } catch(Exception runtimeException) {
                            String retInfo = "";
                            if(StringUtils.isNotBlank(pageNum)) {
                                retInfo = ResManager.loadKDString("表单\"", "BizImportPagePlugin_11", BOS_DEVPORTAL_PLUGIN, new Object[0]) + pageNum + ResManager.loadKDString("\"，构建运行期元数据失败：", "BizImportPagePlugin_14", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                            } else {
                                retInfo = ResManager.loadKDString("表单\"", "BizImportPagePlugin_11", BOS_DEVPORTAL_PLUGIN, new Object[0]) + curRebuildFormId + ResManager.loadKDString("\"，构建运行期元数据失败：", "BizImportPagePlugin_14", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                            }
                            message.put("RUNTIMEERROR", retInfo + runtimeException.getMessage());
                        }
                    }
                    // The same message object is filled for every package. It is sent to the
                    // parent and the view is closed at the end of each package's iteration,
                    // whether the result is ERROR, SUCCESS or RUNTIMEERROR.
                    message.put("bizappid", bizAppId);
                    message.put("bizunitid", bizunitId);
                    message.put("bizpageid", formId);
                    message.put("bizpagenumber", number);
                    message.put("oldunitid", oldUnitId);
                    this.getView().returnDataToParent(message);
                    this.getView().close();

                }
            }
        } else {

            // Shown when the cache holds no uploaded package at all.
            this.getView().showTipNotification(ResManager.loadKDString("请先上传需要安装的部署包。", "BizImportPagePlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }

    }

    private void chooseUnit() {
        // The current target unit and app are passed to the chooser as thisunitid and bizappid.
        String unitId = (String)this.getModel().getValue("bizunitid");
        String appId = (String)this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_chosebizunit");
        parameter.setCaption(ResManager.loadKDString("选择功能分组", "BizImportPagePlugin_15", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(BIZAPPID, appId);
        parameter.setCustomParam("thisunitid", unitId);
        // The action id chooseunitcallback is the one closedCallBack checks before applying the
        // returned selection.
        CloseCallBack callBack = new CloseCallBack(this, "chooseunitcallback");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    public void closedCallBack(ClosedCallBackEvent e) {
        Map<String,String> ret = (Map<String,String>)e.getReturnData();
        // A chooser closed without returning data leaves the current target unchanged; other
        // callbacks are ignored.
        if(ret != null&&"chooseunitcallback".equals(e.getActionId())) {
            String bizUnitId = ret.get("id");
            String bizUnitName = ret.get("name");
            // The chosen id replaces bizunitid, which confirm deploys into, and the name replaces
            // the displayed importposition text.
            this.getModel().setValue("bizunitid", bizUnitId);
            this.getModel().setValue("importposition",bizUnitName);
        }

    }

    // 保存导入日志
    private void writeLog(String formId, String formNumber, String content, long logId){
        // Each deployed entry is logged as a page-import, form-type record under the call's shared
        // log id, together with its form id, number and full content.
        try{
            MetadataLogService logService = ServiceFactory.getService(MetadataLogService.class);
            logService.addMetaLog(formId,formNumber,content,MetaLogType.PageImport.getValue(),logId, MetaType.Form.getValue());
        }catch (Exception e){
            // A logging failure is only written to the error log and swallowed, so it never aborts
            // or rolls back the import.
            logger.error("保存元数据日志失败，err："+ExceptionUtils.getExceptionStackTraceMessage(e));
        }

    }
}
