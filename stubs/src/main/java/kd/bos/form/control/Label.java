// Stand-in for the host platform (not the platform itself):  a label.
package kd.bos.form.control;

public class Label extends Control {
	public void setText(String text) {
		setState("text", text);
	}
}
