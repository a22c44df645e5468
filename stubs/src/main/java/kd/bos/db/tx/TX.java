// Stand-in for the host platform (not the platform itself): transactions over the in-memory store. "required" joins
// the open transaction or begins one; "requiresNew" always begins one. A transaction marked for rollback undoes the
// changes it made to the store's rows, apps and forms (the H2 database is not rolled back).
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.host.Store;

public class TX {
	private static final Deque<TXHandle> OPEN = new ArrayDeque<>();

	public static TXHandle required(String name) {
		return OPEN.isEmpty() ? begin(name) : new TXHandle(name, OPEN.peek());
	}

	public static TXHandle requiresNew(String name) {
		return begin(name);
	}

	private static TXHandle begin(String name) {
		Store.beginJournal();
		TXHandle handle = new TXHandle(name, null);
		OPEN.push(handle);
		return handle;
	}

	static void end(TXHandle handle) {
		OPEN.remove(handle);
	}
}
