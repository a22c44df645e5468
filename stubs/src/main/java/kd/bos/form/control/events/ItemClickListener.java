// Stand-in for the host platform (not the platform itself):  listens to item clicks (toolbar items, custom list items).
package kd.bos.form.control.events;

public interface ItemClickListener {
	default void itemClick(ItemClickEvent evt) {
	}
}
