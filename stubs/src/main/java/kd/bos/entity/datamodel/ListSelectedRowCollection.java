// Stand-in for the host platform (not the platform itself): the rows picked in a list, kept as their primary keys.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;

public class ListSelectedRowCollection extends ArrayList<Object> {
	private static final long serialVersionUID = 1L;

	public ListSelectedRowCollection(Collection<?> primaryKeyValues) {
		super(primaryKeyValues);
	}

	public Object[] getPrimaryKeyValues() {
		return toArray();
	}
}
