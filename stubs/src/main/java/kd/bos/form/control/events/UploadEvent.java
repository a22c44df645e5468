// Stand-in for the host platform (not the platform itself): files uploaded to a control.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public UploadEvent(Object source) {
		super(source);
	}

	private Object[] urls;

	/** The files: each a map of "name" and "url" (the file's URL in the temp-file cache). */
	public UploadEvent(Object source, Object[] urls) {
		this(source);
		this.urls = urls;
	}

	public Object[] getUrls() {
		return urls;
	}
}
