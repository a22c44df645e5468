// Stand-in for the host platform (not the platform itself): binds the rows read from a serialized document to the
// object the document holds.
package kd.bos.dataentity.serialization;

import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class DcBinder {
	private final Function<List<DynamicObject>, Object> binder;

	public DcBinder(Function<List<DynamicObject>, Object> binder) {
		this.binder = binder;
	}

	Object bind(List<DynamicObject> rows) {
		return binder.apply(rows);
	}
}
