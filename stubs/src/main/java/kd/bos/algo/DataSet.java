// Stand-in for the host platform (not the platform itself): a set of rows to iterate, join and order.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, AutoCloseable {
	@Override
	Iterator<Row> iterator();

	JoinDataSet join(DataSet other, JoinType type);

	DataSet orderBy(String[] fields);

	@Override
	void close();

	/** The rows that pass the expression (e.g. "a<>null and b='x'"). */
	DataSet filter(String expression);

	/** Whether next() has a row to give: a data set is also read row by row, once. */
	boolean hasNext();

	Row next();
}
