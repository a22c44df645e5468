// Stand-in for the host platform (not the platform itself): a click on a hyperlink cell.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public HyperLinkClickEvent(Object source) {
		super(source);
	}
}
