// Stand-in for the host platform (not the platform itself): a join being built: the key fields, the fields kept.
package kd.bos.algo;

public interface JoinDataSet {
	JoinDataSet on(String leftField, String rightField);

	JoinDataSet select(String[] leftFields, String[] rightFields);

	DataSet finish();
}
