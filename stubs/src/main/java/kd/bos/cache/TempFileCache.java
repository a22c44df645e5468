// Stand-in for the host platform (not the platform itself): a cache of temporary files, each reached by a URL.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;

public interface TempFileCache {
	String saveAsUrl(String name, InputStream in, int timeoutSeconds) throws IOException;

	/** The file kept under the URL; FileNotFoundException when there is none. */
	InputStream getInputStream(String url) throws IOException;
}
