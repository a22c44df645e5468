// Stand-in for the host platform (not the platform itself):  a property of a data entity.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
	String getName();
}
