// Stand-in for the host platform (not the platform itself): writes the metadata log.
package kd.bos.service.metadata;

public interface MetadataLogService {
	void addMetaLog(String formId, String number, int type, long logId, int metaType);

	/** The same entry, given with the metadata content it is about (the stand-in keeps no content). */
	default void addMetaLog(String formId, String number, String content, int type, long logId, int metaType) {
		addMetaLog(formId, number, type, logId, metaType);
	}
}
