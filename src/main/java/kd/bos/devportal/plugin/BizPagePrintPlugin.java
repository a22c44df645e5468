/*
 * Backs a dialog that creates a print model for a business page. When the form opens, it proposes
 * a name and number built from the parent page's name and number. It normalises the number
 * whenever it is edited. On OK, it checks permission and the fields, then saves the model and
 * links it to the business unit in one transaction. It sends a success flag and message back to
 * the parent view and closes.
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
import kd.bos.devportal.util.MetaDataUtil;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BizPagePrintPlugin extends AbstractFormPlugin {
	private static final Log log = LogFactory.getLog(BizPagePrintPlugin.class);
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	private static final String PRINTNUMBER = "printnumber";
	private static final String SUCCESS = "success";
	private static final String MESSAGE = "message";
	
	@Override
	public void registerListener(EventObject e) {
		addClickListeners(new String[]{"btnok"});
	}
	
	@Override
	public void click(EventObject evt) {
		// The key is lowercased before comparing, so a control registered under any letter case
		// still matches the "btnok" key registered above.
		String key = ((Control)evt.getSource()).getKey().toLowerCase();
		if ("btnok".equals(key)) {
			this.confirm();
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		String parentName = (String)this.getView().getFormShowParameter().getCustomParam("pagename");
		String parentNumber = (String)this.getView().getFormShowParameter().getCustomParam("pagenumber");
		// The name is the parent page name plus a localized suffix, and the number is the parent
		// number plus "_prt". For example, "abc" becomes "abc_prt".
		String formDefaultName = parentName+ResManager.loadKDString("_打印", "BizPagePrintPlugin_0", BOS_DEVPORTAL_PLUGIN);
		String formDefaultNumber = parentNumber + "_prt";
		String isv = ISVService.getISVInfo().getId();
		// For that one ISV id, the number takes an extra "_s" ("abc_prt_s"), and that longer
		// suffix is passed to autoFormNumber. Every other ISV keeps plain "_prt".
		if ("kingdee".equals(isv)) {
			formDefaultNumber = formDefaultNumber+"_s";
			formDefaultNumber = DevportalUtil.autoFormNumber(formDefaultNumber, "_prt_s");
		} else {
			formDefaultNumber = DevportalUtil.autoFormNumber(formDefaultNumber, "_prt");
		}

		// Both defaults go through DevportalUtil before being written to the model, so the user
		// starts from the adjusted values.
		formDefaultName = DevportalUtil.autoFormName(formDefaultName);
		this.getView().getModel().setValue("printname", formDefaultName);
		this.getView().getModel().setValue("printnumber", formDefaultNumber);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		if(PRINTNUMBER.equals(propertyName)) {
			// Only the first change-set entry is read. The normalised value is written back
			// between beginInit and endInit rather than as a plain setValue.
			String sourceNum = (String)e.getChangeSet()[0].getNewValue();
			sourceNum = DevportalUtil.autoIsvNumber(sourceNum);
			this.getModel().beginInit();
			this.getModel().setValue(PRINTNUMBER, sourceNum);
			this.getModel().endInit();
		}
	}
	
	private void confirm() {
		Map<String,Object> map = new HashMap<>();
		Map<String,Object> message = new HashMap<>();
		Map<String,Object> save = new HashMap<>();
		// The number is normalised again here because the field value may not have passed through
		// propertyChanged. getValue(...).toString() assumes the field is not null.
		String printNumber = this.getModel().getValue(PRINTNUMBER).toString();
		printNumber = DevportalUtil.autoIsvNumber(printNumber);
		ILocaleString printName = (ILocaleString)this.getModel().getValue("printname");
		String bizAppId = this.getView().getFormShowParameter().getCustomParam("bizappid").toString();
		String bizUnitId = this.getView().getFormShowParameter().getCustomParam("bizunitid").toString();
		String entityId = this.getView().getFormShowParameter().getCustomParam("entityid").toString();
		
		// The permission check comes first, so users without permission see no field errors. Each
		// failed check shows a tip and returns, which leaves the dialog open.
		if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
			this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
			return;
		}

		if (StringUtils.isBlank(printName)) {
			this.getView().showTipNotification(ResManager.loadKDString("字段“名称”不能为空.", "BizPagePrintPlugin_1", BOS_DEVPORTAL_PLUGIN));
			return;
		}
		
		if (StringUtils.isEmpty(printNumber.trim())) {
			this.getView().showTipNotification(ResManager.loadKDString("字段“编码”不能为空.", "BizPagePrintPlugin_2", BOS_DEVPORTAL_PLUGIN));
			return;
		}

		MetaDataUtil metaDataUtil = new MetaDataUtil();
		// A true result from checkNumber means the number is already taken.
		if (metaDataUtil.checkNumber(printNumber)) {
			this.getView().showTipNotification(ResManager.loadKDString("您输入的编码已存在，请重新输入.", "BizPagePrintPlugin_3", BOS_DEVPORTAL_PLUGIN));
			return;
		}
		
		String regex = "[a-z0-9A-Z_]+";
		// Pattern.matches tests the whole string, so one character outside letters, digits or
		// underscore fails. The later checks run only if this one passes.
		boolean validChars = Pattern.matches(regex, printNumber);
		if (!validChars) {
			this.getView().showTipNotification(ResManager.loadKDString("编码必须由字母、数字或下划线组成!", "BizPagePrintPlugin_4", BOS_DEVPORTAL_PLUGIN));
			return;
		} else if (printNumber.startsWith("_") || printNumber.endsWith("_")) {
			this.getView().showTipNotification(ResManager.loadKDString("编码不能以下划线开头或结尾!", "BizPagePrintPlugin_5", BOS_DEVPORTAL_PLUGIN));
			return;
		} else if (printNumber.endsWith("_devportal")) {
			this.getView().showTipNotification(ResManager.loadKDString("为了区分svn脚本文件命名，编码不能以\"_devportal结尾.\"\r\n", "BizPagePrintPlugin_6", BOS_DEVPORTAL_PLUGIN));
			return;
		} else if(printNumber.length()>36) {
			this.getView().showTipNotification(ResManager.loadKDString("编码长度不能大于36.", "BizPagePrintPlugin_7", BOS_DEVPORTAL_PLUGIN));
			return;
		}
		
		map.put("entityId", entityId);
		map.put("modelType","PrintModel");
		map.put("id", printNumber);
		map.put("name",printName);
		map.put("isprint", Boolean.TRUE);
		map.put("bizappid", bizAppId);
		map.put("bizunitid", bizUnitId);
		
		// The model save and the unit link share one transaction. Any exception inside marks it
		// for rollback, and the handle is closed when the block ends.
		try(TXHandle tx = TX.required("mdl_BizPagePrintPlugin_confirm")) {
			try {
				Map<String,Object> content = metaDataUtil.createPrintModel(map);
				save = metaDataUtil.save(content);
				// A save result without a "success" entry counts as success. Only an explicit
				// false turns into an exception here.
				if ((save.get(SUCCESS) != null) && !(Boolean) save.get(SUCCESS)) {
					throw new Exception();
				}
				
				String formId = (String)content.get("id");
				ORM orm = ORM.create();
				QFilter q1 = new QFilter("form", "=", formId);
				QFilter q2 = new QFilter("bizunit", "=", bizUnitId);
				QFilter[] filters = { q1, q2 };
				// Deleting any existing link for this form and unit before inserting keeps one
				// link row per pair.
				orm.delete("bos_devportal_unitrelform", filters );
				DynamicObject dObject = orm.newDynamicObject("bos_devportal_unitrelform");
				dObject.set("bizapp", bizAppId);
				dObject.set("bizunit", bizUnitId);
				dObject.set("form", formId);
				orm.insert(dObject);
			} catch (Exception e) {
				tx.markRollback();
				log.error(e);
				message.put(SUCCESS, Boolean.FALSE);
				// The first error from the save result is shown only when save reported failure
				// and returned errors. An exception from createPrintModel leaves save empty, so
				// the generic failure text is used instead.
				if ((save.get(SUCCESS) != null) && !(Boolean) save.get(SUCCESS)
						&&(save.get("errors")!=null)) {
					message.put(MESSAGE,((ArrayList<ErrorInfo>) save.get("errors")).get(0).getError());
				} else {
					message.put(MESSAGE, ResManager.loadKDString("创建失败.", "BizPagePrintPlugin_8", BOS_DEVPORTAL_PLUGIN));
				}
				this.getView().returnDataToParent(message);
				this.getView().close();
				return;
			}
		}
		
		// This is reached only when the transaction block completes without an exception. The
		// parent receives the same success and message keys as on failure.
		message.put(SUCCESS, Boolean.TRUE);
		message.put(MESSAGE, ResManager.loadKDString("创建成功.", "BizPagePrintPlugin_9", BOS_DEVPORTAL_PLUGIN));
		this.getView().returnDataToParent(message);
		this.getView().close();
	}
	
}
