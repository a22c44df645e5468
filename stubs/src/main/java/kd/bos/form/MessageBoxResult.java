// Stand-in for the host platform (not the platform itself):  the answer to a confirm box.
package kd.bos.form;

public enum MessageBoxResult {
	Yes, No, Cancel
}
