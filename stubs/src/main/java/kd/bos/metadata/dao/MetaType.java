// Stand-in for the host platform (not the platform itself): the kinds of metadata, with their codes.
package kd.bos.metadata.dao;

public enum MetaType {
	Form;

	public int getValue() {
		return ordinal();
	}
}
