// Stand-in for the host platform (not the platform itself): metadata read from the metadata store.
package kd.bos.metadata;

import kd.bos.dataentity.entity.LocaleString;

public class AbstractMetadata {
	private final LocaleString name;

	public AbstractMetadata(LocaleString name) {
		this.name = name;
	}

	public LocaleString getName() {
		return name;
	}
}
