// Stand-in for the host platform (not the platform itself): the cache of app metadata; it answers from the in-memory metadata store.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.host.Store;
import kd.bos.metadata.devportal.AppMetadata;

public class AppMetadataCache {
	/** The menus of the app with their parent links; empty for an unknown app. */
	public static List<AppMenuInfo> getAppMenusInfoByAppId(String appId) {
		List<AppMenuInfo> menus = new ArrayList<>();
		AppMetadata app = Store.app(appId);
		if (app != null) {
			for (AppMenuElement menu : app.getAppMenus()) {
				menus.add(new AppMenuInfo(menu.getId(), menu.getParentId()));
			}
		}
		return menus;
	}

	/** The number of the app; null for an unknown app. */
	public static String getAppNumberById(String appId) {
		AppMetadata app = Store.app(appId);
		return app == null ? null : app.getNumber();
	}
}
