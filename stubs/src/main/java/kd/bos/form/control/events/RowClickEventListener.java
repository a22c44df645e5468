// Stand-in for the host platform (not the platform itself):  listens to grid row clicks.
package kd.bos.form.control.events;

public interface RowClickEventListener {
	default void entryRowClick(RowClickEvent evt) {
	}
}
