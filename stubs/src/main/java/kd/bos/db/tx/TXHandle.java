// Stand-in for the host platform (not the platform itself): an open transaction (see TX).
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
	private final String name;
	private final TXHandle owner;
	private boolean rollback;

	TXHandle(String name, TXHandle owner) {
		this.name = name;
		this.owner = owner;
	}

	public String getName() {
		return name;
	}

	public void markRollback() {
		if (owner != null) {
			owner.markRollback();
		} else {
			rollback = true;
		}
	}

	@Override
	public void close() {
		if (owner == null) {
			TX.end(this);
			Store.endJournal(rollback);
		}
	}
}
