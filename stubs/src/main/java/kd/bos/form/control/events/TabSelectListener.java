// Stand-in for the host platform (not the platform itself): listens to the selection of a tab's pages.
package kd.bos.form.control.events;

public interface TabSelectListener {
	void tabSelected(TabSelectEvent evt);
}
