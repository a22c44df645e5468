// Stand-in for the host platform (not the platform itself): a custom list control (cards of the client); the user's
// actions on it arrive as item clicks.
package kd.bos.list;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;

public class BizCustomList extends Control {
	public void addCustomListListener(ItemClickListener listener) {
		addItemClickListener(listener);
	}
}
