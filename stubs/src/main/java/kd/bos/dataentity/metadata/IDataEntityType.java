// Stand-in for the host platform (not the platform itself):  the type of a data entity, known by its name.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
	String getName();
}
