// Stand-in for the host platform (not the platform itself): how a form is shown.
package kd.bos.form;

public enum ShowType {
	Modal, NewTabPage, NewWindow, InContainer
}
