// Stand-in for the host platform (not the platform itself): listens to clicks on hyperlink cells.
package kd.bos.form.events;

public interface HyperLinkClickListener {
	void hyperLinkClick(HyperLinkClickEvent evt);
}
