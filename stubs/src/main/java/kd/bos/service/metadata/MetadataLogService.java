// Stand-in for the host platform (not the platform itself): writes the metadata log.
package kd.bos.service.metadata;

public interface MetadataLogService {
	void addMetaLog(String formId, String number, int type, long logId, int metaType);
}
