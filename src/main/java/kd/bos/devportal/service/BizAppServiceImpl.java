package kd.bos.devportal.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Reads the business apps of the developer portal. */
public class BizAppServiceImpl {
	private static final String BIZAPP = "bos_devportal_bizapp";

	/** The ids of every app of the cloud; an empty list when it has none. */
	public List<String> getAllBizAppIdsByCloudID(String bizCloudId) {
		// Only the id field is selected and read back as a string.
		DynamicObjectCollection apps = QueryServiceHelper.query(BIZAPP, "id",
				new QFilter[]{new QFilter("bizcloud", "=", bizCloudId)});
		// The list is sized to the query result; with no apps it stays empty.
		List<String> ids = new ArrayList<>(apps.size());
		for (DynamicObject app : apps) {
			ids.add(app.getString("id"));
		}
		return ids;
	}
}
