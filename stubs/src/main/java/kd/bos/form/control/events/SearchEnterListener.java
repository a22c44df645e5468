// Stand-in for the host platform (not the platform itself): listens to searches entered in a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {
	void search(SearchEnterEvent evt);
}
