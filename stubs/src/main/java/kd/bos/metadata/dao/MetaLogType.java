// Stand-in for the host platform (not the platform itself): the kinds of metadata log entries, with their codes.
package kd.bos.metadata.dao;

public enum MetaLogType {
	PageImport, PageDelete, PageEnable;

	public int getValue() {
		return ordinal();
	}
}
