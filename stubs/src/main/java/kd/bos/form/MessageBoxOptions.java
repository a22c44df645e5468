// Stand-in for the host platform (not the platform itself):  the buttons of a confirm box.
package kd.bos.form;

public enum MessageBoxOptions {
	YesNo, OKCancel
}
