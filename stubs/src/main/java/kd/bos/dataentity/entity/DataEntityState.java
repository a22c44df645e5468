// Stand-in for the host platform (not the platform itself):  the state of a data row.
package kd.bos.dataentity.entity;

public class DataEntityState {
	private final boolean fromDatabase;

	public DataEntityState(boolean fromDatabase) {
		this.fromDatabase = fromDatabase;
	}

	public boolean getFromDatabase() {
		return fromDatabase;
	}
}
