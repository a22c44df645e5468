// Stand-in for the host platform (not the platform itself): the categories of metadata that can be read.
package kd.bos.metadata.dao;

public enum MetaCategory {
	Form
}
