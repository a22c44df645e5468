// Stand-in for the host platform (not the platform itself): how a shared cache is kept available (the in-memory
// stand-in cache has nothing to keep available).
package kd.bos.cache;

public class DistributeCacheHAPolicy {
	public DistributeCacheHAPolicy(boolean ha, boolean readHa) {
	}
}
