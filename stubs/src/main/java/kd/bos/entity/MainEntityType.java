// Stand-in for the host platform (not the platform itself): the type of a main entity, known by its name.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class MainEntityType implements IDataEntityType {
	private final String name;

	public MainEntityType(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
