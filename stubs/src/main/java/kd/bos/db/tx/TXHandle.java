// Stand-in for the host platform (not the platform itself): an open transaction (see TX).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
	private final String name;
	private final TXHandle owner;
	private final Runnable restore;
	private boolean rollback;

	TXHandle(String name, TXHandle owner, Runnable restore) {
		this.name = name;
		this.owner = owner;
		this.restore = restore;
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
			if (rollback) {
				restore.run();
			}
		}
	}
}
