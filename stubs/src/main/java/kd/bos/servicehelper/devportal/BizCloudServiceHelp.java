// Stand-in for the host platform (not the platform itself): the cloud of an app, from the store's rows.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class BizCloudServiceHelp {
	/** The bos_devportal_bizcloud row of the app's cloud; null when the app or the cloud is not there. */
	public static DynamicObject getBizCloudByAppID(String appId) {
		DynamicObject app = Store.findById("bos_devportal_bizapp", appId);
		Object cloud = app == null ? null : app.get("bizcloud");
		if (cloud instanceof DynamicObject) {
			cloud = ((DynamicObject) cloud).getPkValue();
		}
		return cloud == null ? null : Store.findById("bos_devportal_bizcloud", cloud);
	}
}
