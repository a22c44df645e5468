// Stand-in for the host platform (not the platform itself): a shared cache of texts with a time to live.
package kd.bos.cache;

public interface DistributeSessionlessCache {
	void put(String key, String value, int ttlSeconds);
}
