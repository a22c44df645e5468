// Stand-in for the host platform (not the platform itself): a text field; a click on its button reaches the click
// listeners with the field as the source.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends Control {
	public void addButtonClickListener(ClickListener listener) {
		addClickListener(listener);
	}
}
