// Stand-in for the host platform (not the platform itself): the caches of the host.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import kd.bos.host.Store;

public class CacheFactory {
	private static final CacheFactory COMMON = new CacheFactory();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	/** Temp files kept in memory by URL. */
	public TempFileCache getTempFileCache() {
		return new TempFileCache() {
			@Override
			public String saveAsUrl(String name, InputStream in, int timeoutSeconds) throws IOException {
				Map<String, Object> files = Store.state("tempfiles");
				String url = "tempfile/download.do?id=" + Store.nextId() + "&name=" + name;
				files.put(url, in.readAllBytes());
				return url;
			}

			@Override
			public InputStream getInputStream(String url) throws IOException {
				byte[] bytes = (byte[]) Store.state("tempfiles").get(url);
				if (bytes == null) {
					throw new java.io.FileNotFoundException("no temp file " + url);
				}
				return new java.io.ByteArrayInputStream(bytes);
			}
		};
	}

	/** A shared cache of texts with a time to live, kept in memory (the ttl is not enforced). */
	public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
		return (key, value, ttlSeconds) -> Store.state("distributecache").put(region + key, value);
	}
}
