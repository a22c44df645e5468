// Stand-in for the host platform (not the platform itself): the kinds of message box.
package kd.bos.form;

public enum MessageTypes {
	Default
}
