// Stand-in for the host platform (not the platform itself): the ORM cache of an entity. The stand-in's reads go to
// the store each time, so it holds nothing and removing from it leaves nothing behind.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {
	private final IDataEntityType type;

	public DataEntityCacheManager(IDataEntityType type) {
		this.type = type;
	}

	public void removeByPrimaryKey(Object[] pks) {
		// nothing is cached (see the class comment)
	}

	public IDataEntityType getType() {
		return type;
	}
}
