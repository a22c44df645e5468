// Stand-in for the host platform (not the platform itself): the distributed metadata cache. The stand-in caches no
// metadata (every read goes to the store), so there is nothing to remove.
package kd.bos.metadata.dao;

public class MetaCacheUtils {
	public static void removeDistributeCache(String[] numbers) {
	}
}
