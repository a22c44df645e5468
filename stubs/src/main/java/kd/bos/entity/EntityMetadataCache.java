// Stand-in for the host platform (not the platform itself): the entity types, known by name.
package kd.bos.entity;

public class EntityMetadataCache {
	public static MainEntityType getDataEntityType(String name) {
		return new MainEntityType(name);
	}
}
