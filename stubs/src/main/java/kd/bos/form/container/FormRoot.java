// Stand-in for the host platform (not the platform itself): the root control of a runtime form (its key is the form's number).
package kd.bos.form.container;

public class FormRoot {
	private final String key;

	public FormRoot(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
