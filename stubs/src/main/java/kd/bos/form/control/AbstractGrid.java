// Stand-in for the host platform (not the platform itself):  a grid that shows an entry of the model.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Control {
	private EntryState entryState = new EntryState(this);
	private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

	public EntryState getEntryState() {
		return entryState;
	}

	public void clearEntryState() {
		entryState = new EntryState(this);
	}

	public void addRowClickListener(RowClickEventListener listener) {
		rowClickListeners.add(listener);
	}

	public List<RowClickEventListener> getRowClickListeners() {
		return rowClickListeners;
	}
}
