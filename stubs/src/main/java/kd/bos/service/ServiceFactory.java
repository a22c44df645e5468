// Stand-in for the host platform (not the platform itself): the host's services by interface.
package kd.bos.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.service.metadata.MetadataLogService;

public class ServiceFactory {
	public static <T> T getService(Class<T> type) {
		if (type == MetadataLogService.class) {
			// The metadata log: one bos_metadata_log row per entry.
			return type.cast((MetadataLogService) (formId, number, logType, logId, metaType) -> {
				DynamicObject row = new DynamicObject("bos_metadata_log");
				row.set("formid", formId);
				row.set("number", number);
				row.set("type", logType);
				row.set("logid", logId);
				row.set("metatype", metaType);
				Store.save(row);
			});
		}
		// Any other interface throws in this stub; the platform's factory serves others too.
		throw new UnsupportedOperationException("service " + type.getName());
	}
}
