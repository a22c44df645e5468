// Stand-in for the host platform (not the platform itself): the compare operators of a QFilter.
package kd.bos.orm.query;

public class QCP {
	public static final String like = "like";
}
