// Stand-in for the host platform (not the platform itself):  reads app metadata from the in-memory metadata store.
package kd.bos.servicehelper.devportal;

import kd.bos.host.Store;
import kd.bos.metadata.devportal.AppMetadata;

public class AppMetaServiceHelper {
	public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean runtime) {
		return Store.app(appId);
	}
}
