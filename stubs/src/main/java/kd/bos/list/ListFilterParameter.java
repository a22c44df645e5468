// Stand-in for the host platform (not the platform itself): the filter and order of a list form.
package kd.bos.list;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
	private final List<QFilter> qFilters;

	public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
		this.qFilters = qFilters;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}
}
