/*
 * Backs a dialog that creates a layout page for an existing page in a business app. When the form
 * opens, it proposes a layout name and number built from the parent page's name and number. Edits
 * to the number are passed back through the ISV-number helper, and choosing Mobile locks the page
 * type. Pressing btnok runs confirm, which checks ownership and inputs, then creates and saves the
 * layout metadata and rebinds it to the business unit in one transaction. The outcome is returned
 * to the parent view as a success flag and message.
 */
package kd.bos.devportal.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.LayoutPageType;
import kd.bos.devportal.util.MetaDataUtil;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BizPageLayoutPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(BizPageLayoutPlugin.class);
    private static final String KEY_LAYOUTNUMBER = "layoutnumber";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String DEVICETYPE = "devicetype";
    private static final String PAGETYPE = "pagetype";
	private static final String KEY_SUCCESS = "success";
	private static final String KEY_MESSAGE = "message";
   


    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        // The key is lowercased before comparing, so a control registered as "BTNOK" still routes
        // to confirm.
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        if ("btnok".equals(key)) {
            confirm();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent's name and number arrive as custom show parameters. If one is absent, Java
        // string concatenation yields text starting with "null".
        String parentName = (String) this.getView().getFormShowParameter().getCustomParam("pagename");
        String parentNumber = (String) this.getView().getFormShowParameter().getCustomParam("pagenumber");
        String formDefaultName = parentName + ResManager.loadKDString("_布局", "BizPageLayoutPlugin_0", BOS_DEVPORTAL_PLUGIN);
        String formDefaultNumber = parentNumber+"_layout";
        // The number goes through autoIsvNumber and then autoFormNumber with the "_layout" suffix,
        // in that order. The name goes through autoFormName. The results are written into the
        // model as editable defaults.
        formDefaultNumber = DevportalUtil.autoIsvNumber(formDefaultNumber);
        formDefaultNumber = DevportalUtil.autoFormNumber(formDefaultNumber, "_layout");
        formDefaultName = DevportalUtil.autoFormName(formDefaultName);
        this.getView().getModel().setValue("layoutname", formDefaultName);
        this.getView().getModel().setValue(KEY_LAYOUTNUMBER, formDefaultNumber);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (KEY_LAYOUTNUMBER.equals(propertyName)) {
            String sourceNum = (String) e.getChangeSet()[0].getNewValue();
            sourceNum = DevportalUtil.autoIsvNumber(sourceNum);
            // Wrapping the write-back in beginInit/endInit keeps setting the normalized number
            // from firing this handler again.
            this.getModel().beginInit();
            this.getModel().setValue(KEY_LAYOUTNUMBER, sourceNum);
            this.getModel().endInit();
        }else if (DEVICETYPE.equals(propertyName)){
			String deviceType=this.getModel().getValue(DEVICETYPE).toString();
			// Mobile forces the page type to Empty and disables the field. Any other device
			// re-enables it but leaves the current value in place.
			if ("Mobile".equals(deviceType)){
				this.getModel().setValue(PAGETYPE,"Empty");
				this.getView().setEnable(Boolean.FALSE,new String[]{PAGETYPE});
            }else {
				this.getView().setEnable(Boolean.TRUE,new String[]{PAGETYPE});}
        }
    }


    private void confirm() {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> retMap = new HashMap<>();
		Map<String, Object> save= new HashMap<>();
		// Each of these values is converted with toString, so every model field and custom
		// parameter read here is expected to be present.
		String deviceType=this.getModel().getValue(DEVICETYPE).toString();
        String layoutnumber = this.getModel().getValue(KEY_LAYOUTNUMBER).toString();
        layoutnumber = DevportalUtil.autoIsvNumber(layoutnumber);
        ILocaleString layoutname = (ILocaleString) this.getModel().getValue("layoutname");
        String pageType = this.getModel().getValue(PAGETYPE).toString();
        String bizAppId = this.getView().getFormShowParameter().getCustomParam("bizappid").toString();
        String bizUnitId = this.getView().getFormShowParameter().getCustomParam("bizunitid").toString();
        String modelType = this.getView().getFormShowParameter().getCustomParam("modeltype").toString();
        String entityId = this.getView().getFormShowParameter().getCustomParam("entityid").toString();

        // The ownership check runs before validation. On failure the dialog stays open and nothing
        // is returned to the parent.
        if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());

            return;
        }
		String errorMsg = validateNameAndNumber(layoutnumber, layoutname);
        if (StringUtils.isNotBlank(errorMsg)) {
            this.getView().showTipNotification(errorMsg);
            return;
        }
		// Only Mobile rewrites the model type. For example, "BaseFormModel" and "BillFormModel"
		// both become MobileBillFormModel, and any other type becomes MobileFormModel. Non-mobile
		// types pass through unchanged.
		if ("Mobile".equals(deviceType)){
		    if (modelType.endsWith("BillFormModel")){
				modelType= "MobileBillFormModel";
            }else if (modelType.endsWith("BaseFormModel")){
				modelType= "MobileBillFormModel";
			}else {
				modelType= "MobileFormModel";}
        }
		
        map.put("entityId", entityId);
        map.put("modelType", modelType);
        // The layout number serves as the metadata id.
        map.put("id", layoutnumber);
        map.put("name", layoutname);
        map.put("islayout", true);
        map.put("bizappid", bizAppId);
        map.put("bizunitid", bizUnitId);
        map.put("isRuntime", true);
        // The layout save and the unit relation update share one transaction, so markRollback in
        // the catch undoes both together.
        try (TXHandle tx = TX.required("mdl_BizPageLayoutPlugin_confirm")){
            try {
                MetaDataUtil metaDataUtil = new MetaDataUtil();

                // Inherit or a blank page type copies the original layout; any other value, such
                // as Empty, builds a blank model.
                Map<String, Object> content=(LayoutPageType.Inherit.toString().equals(pageType)||StringUtils.isBlank(pageType))?metaDataUtil.createOriginalLayout(map):metaDataUtil.createBlankModel(map);
                save=metaDataUtil.save(content);
                // A result with no success key counts as success. Only an explicit false throws,
                // which sends control to the catch, where the save errors are reported.
                if (save.get(KEY_SUCCESS) != null && !(Boolean) save.get(KEY_SUCCESS)) {
                    throw new Exception();
                }

                String formId = (String) content.get("id");

                // Deleting any existing row for this form and unit before inserting keeps a single
                // relation row for the pair on this path.
                QFilter q1 = new QFilter("form", "=", formId);
                QFilter q2 = new QFilter("bizunit", "=", bizUnitId);
                QFilter[] filters = new QFilter[] { q1, q2 };
                DeleteServiceHelper.delete("bos_devportal_unitrelform", filters);
                DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
                dObject.set("bizapp", bizAppId);
                dObject.set("bizunit", bizUnitId);
                dObject.set("form", formId);
                SaveServiceHelper.save(new DynamicObject[]{dObject});

            } catch (Exception e) {
                tx.markRollback();
                log.error(e);
                retMap.put(KEY_SUCCESS, false);
                // If the metadata save reported failure with errors, the first ErrorInfo's text is
                // shown. Otherwise, for instance when the relation save throws, the generic
                // failure text is used.
                if (save.get(KEY_SUCCESS) != null && !(Boolean) save.get(KEY_SUCCESS)&& save.get("errors")!=null) {
                    retMap.put(KEY_MESSAGE, ((ArrayList<ErrorInfo>) save.get("errors")).get(0).getError());
                } else {
                    retMap.put(KEY_MESSAGE, ResManager.loadKDString("创建失败。", "BizPageLayoutPlugin_1", BOS_DEVPORTAL_PLUGIN));
                }
                // The failure result goes to the parent and the dialog closes. The return skips
                // the success reply.
                this.getView().returnDataToParent(retMap);
                this.getView().close();
                return;
            }
        }
        // This point is reached only after the try-with-resources has closed the transaction
        // without a rollback mark.
        retMap.put(KEY_SUCCESS, true);
        retMap.put(KEY_MESSAGE, ResManager.loadKDString("创建成功。", "BizPageLayoutPlugin_2", BOS_DEVPORTAL_PLUGIN));
        this.getView().returnDataToParent(retMap);
        this.getView().close();
    }


    /**
     * Collects every problem into one message, and an empty string means the input is valid.
     * Number-format checks form an else-if chain, so at most one of them applies. For example,
     * "_abc" passes the character rule but fails the underscore rule, and a valid 26-character
     * number gets only the length message. The name and duplicate checks are added independently.
     */
    private String validateNameAndNumber(String number, ILocaleString name) {

        StringBuilder buffer = new StringBuilder();
        String regex = "[a-z0-9A-Z_]+";
        // The number is trimmed only for the emptiness test. The pattern and prefix checks see the
        // untrimmed value, so surrounding spaces fail the character rule.
        if (StringUtils.isEmpty(number.trim())) {
            buffer.append(ResManager.loadKDString("字段“编码”不能为空.\r\n", "BizPageLayoutPlugin_3", BOS_DEVPORTAL_PLUGIN));
        }else {
            if(number.endsWith("_devportal"))
                buffer.append(ResManager.loadKDString("为了区分svn脚本文件命名，编码不能以\"_devportal结尾.\"\r\n", "BizPageLayoutPlugin_4", BOS_DEVPORTAL_PLUGIN));

            else if (!Pattern.matches(regex, number))
                buffer.append(ResManager.loadKDString("编码必须由字母、数字或下划线组成!\r\n", "BizPageLayoutPlugin_5", BOS_DEVPORTAL_PLUGIN));
            else if(number.startsWith("_") || number.endsWith("_"))
                buffer.append(ResManager.loadKDString("编码不能以下划线开头或结尾!\r\n", "BizPageLayoutPlugin_6", BOS_DEVPORTAL_PLUGIN));
            else if (number.length() > 25)
                buffer.append(ResManager.loadKDString("编码长度不能大于25.\r\n", "BizPageLayoutPlugin_7", BOS_DEVPORTAL_PLUGIN));
        }
        if (StringUtils.isBlank(name)) {
        	buffer.append(ResManager.loadKDString("字段“名称”不能为空.\r\n", "BizPageLayoutPlugin_8", BOS_DEVPORTAL_PLUGIN));
        }

        MetaDataUtil metaDataUtil = new MetaDataUtil();

        // The duplicate lookup runs even when the number is empty or malformed, so its message can
        // appear next to a format error.
        if (metaDataUtil.checkNumber(number)) {
        	buffer.append(ResManager.loadKDString("您输入的编码已存在，请重新输入.\r\n", "BizPageLayoutPlugin_9", BOS_DEVPORTAL_PLUGIN));
        }

        return buffer.toString();
    }

}
