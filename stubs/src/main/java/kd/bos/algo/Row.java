// Stand-in for the host platform (not the platform itself): a row of a data set.
package kd.bos.algo;

import java.util.Date;

public interface Row {
	Object get(String field);

	String getString(String field);

	Boolean getBoolean(String field);

	Date getDate(String field);
}
