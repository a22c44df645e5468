// Stand-in for the host platform (not the platform itself): the kinds of design metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
	Form
}
