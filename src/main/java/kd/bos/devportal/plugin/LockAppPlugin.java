/*
 * Confirmation dialog that locks or unlocks a form page for the current developer.
 * afterCreateNewData shows the message text the opener passed in. A click on btnok reads the
 * "flag" and "type" show parameters and calls unlockPage or lockPage. Both handlers resolve the
 * page's form number from bos_formmeta through the "bizId" parameter, return "SUCCESS" to the
 * parent and then close the dialog.
 */
package kd.bos.devportal.plugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.GitLockAppUtil;

/**
 * 页面锁定/解锁确认界面
 */
public class LockAppPlugin extends AbstractFormPlugin {
	private static final String BTNOK = "btnok";
	private static final String MESSAGE = "message";
	private static final String NUMBER = "number";
	/**
	 * Form metadata entity; both handlers load the page's row from it by bizId to read its number.
	 */
	private static final String BOS_FORMMETA = "bos_formmeta";
	private static final String BOS_DEVPORTAL_PLUGIN="bos_devportal_plugin";

	public void initialize() {
		super.initialize();

		// Both controls get click listeners, but click only acts on btnok.
		this.addClickListeners(new String[]{BTNOK});
		this.addClickListeners(new String[]{MESSAGE});
	}

	/**
	 * The label text is taken as-is from the opener's "message" custom parameter, so the opener
	 * decides the confirmation wording.
	 */
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Label msg = (Label)this.getControl(MESSAGE);
		msg.setText((String) parameter.getCustomParam(MESSAGE));
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control c = (Control)evt.getSource();
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// Unboxing the "flag" custom param throws if the caller did not pass it; true means unlock
		// via unlockPage, false means lock via lockPage.
		boolean unlock = (boolean) parameter.getCustomParam("flag");
		// Only type "sys" fills in the current user's name; any other type leaves userName null,
		// and that null is what lockPage stores as the account and what unlockPage compares with.
		String type = (String) parameter.getCustomParam("type");
		String userName=null;
		if(StringUtils.equals("sys",type)){
			userName = RequestContext.get().getUserName();
		}
		// The key is lowercased so it matches the lowercase BTNOK constant whatever case the
		// client sends.
		switch (c.getKey().toLowerCase()) {
		case BTNOK:
			if(unlock){
				unlockPage(userName);
			}else{
				lockPage(userName);
			}
			break;
		}
	}

	/**
	 * Deletes the lock only when the stored owner returned by GitLockAppUtil.getLockInfo equals
	 * userName; otherwise it shows who holds the lock and leaves the record in place.
	 */
	private void unlockPage(String userName) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String bizId = (String) parameter.getCustomParam("bizId");
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(bizId, BOS_FORMMETA);
		String formNumber = dynamicObject.getString(NUMBER);

		String lockInfo = GitLockAppUtil.getLockInfo(formNumber);
		if(StringUtils.equals(lockInfo,userName)){
			//删除记录
			GitLockAppUtil.deleteLockInfo(formNumber);
			this.getView().showMessage(ResManager.loadKDString("解锁成功","LockAppPlugin_0",BOS_DEVPORTAL_PLUGIN,new Object[0]));
		}else{
			this.getView().showMessage(ResManager.loadKDString(String.format("该页面已被【%s】锁定",lockInfo),"GitPermissionUtil_1",BOS_DEVPORTAL_PLUGIN,new Object[0]));
		}
		// Both branches return "SUCCESS", so the parent cannot tell a refused unlock from a real
		// one by the returned value alone.
		this.getView().returnDataToParent("SUCCESS");
		this.getView().close();
	}

	/**
	 * Builds one bos_app_locking row from three sources: the page's metadata (number, name), the
	 * function packet found by app and unit id, and the app's own number and name.
	 */
	private void lockPage(String userName) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String bizAppId = (String) parameter.getCustomParam("bizAppId");
		String type = (String) parameter.getCustomParam("type");
		String bizId = (String) parameter.getCustomParam("bizId");

		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(bizId, BOS_FORMMETA);
		String formNumber = dynamicObject.getString(NUMBER);
		String formName = dynamicObject.getString("name");

		String bizUnitId = (String) parameter.getCustomParam("bizUnitId");
		AppFunctionPacketElement packet = GitLockAppUtil.getFunctionById(bizAppId, bizUnitId);
		// The unit name is stored in the current locale's value, not as a multilingual field.
		String bizUnitName = packet.getName().getLocaleValue();
		DynamicObject bizAppInfo = GitLockAppUtil.getAppInfo(bizAppId);

		DynamicObject lockRecord = BusinessDataServiceHelper.newDynamicObject("bos_app_locking");
		lockRecord.set("formnumber",formNumber);
		lockRecord.set("formname" ,formName);
		lockRecord.set("unitid" ,bizUnitId);
		lockRecord.set("unitname" ,bizUnitName);
		lockRecord.set("bizappnumber",bizAppInfo.getString("number"));
		lockRecord.set("bizappname" ,bizAppInfo.getString("name"));
		lockRecord.set("accounttype" ,type);
		lockRecord.set("account",userName);
		// The lock time is the server's current time when the record is built.
		lockRecord.set("createtime",new Date());
		DynamicObject[] lockRecords={lockRecord};
		SaveServiceHelper.save(lockRecords);

		this.getView().showMessage(ResManager.loadKDString("锁定成功","LockAppPlugin_1",BOS_DEVPORTAL_PLUGIN,new Object[0]));

		this.getView().returnDataToParent("SUCCESS");
		this.getView().close();
	}
}
