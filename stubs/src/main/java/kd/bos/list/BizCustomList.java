// Stand-in for the host platform (not the platform itself): a custom list drawn by the client; a click on one of its
// items reaches the listeners as an item click (operation key: the action, item key: its JSON argument).
package kd.bos.list;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;

public class BizCustomList extends Control {
	public void addCustomListListener(ItemClickListener listener) {
		addItemClickListener(listener);
	}
}
