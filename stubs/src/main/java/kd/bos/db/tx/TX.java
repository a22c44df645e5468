// Stand-in for the host platform (not the platform itself): transactions over the in-memory store. "required" joins
// the open transaction or begins one; "requiresNew" always begins one. A transaction marked for rollback puts the
// store's rows, apps and forms back as they were when it began (the H2 database is not rolled back).
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.host.Store;

public class TX {
	private static final Deque<TXHandle> OPEN = new ArrayDeque<>();

	public static TXHandle required(String name) {
		return OPEN.isEmpty() ? begin(name) : new TXHandle(name, OPEN.peek(), null);
	}

	public static TXHandle requiresNew(String name) {
		return begin(name);
	}

	private static TXHandle begin(String name) {
		TXHandle handle = new TXHandle(name, null, Store.snapshot());
		OPEN.push(handle);
		return handle;
	}

	static void end(TXHandle handle) {
		OPEN.remove(handle);
	}
}
