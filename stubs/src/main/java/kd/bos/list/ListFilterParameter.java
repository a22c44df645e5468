// Stand-in for the host platform (not the platform itself): the filters and order of a list.
package kd.bos.list;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
	private final List<QFilter> qFilters;
	private final String orderBy;

	public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
		this.qFilters = qFilters;
		this.orderBy = orderBy;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public String getOrderBy() {
		return orderBy;
	}
}
