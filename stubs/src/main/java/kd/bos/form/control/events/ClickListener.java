// Stand-in for the host platform (not the platform itself):  listens to clicks on controls.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
	default void click(EventObject evt) {
	}
}
