// Stand-in for the host platform (not the platform itself): listens to uploads to a control.
package kd.bos.form.control.events;

public interface UploadListener {
	default void upload(UploadEvent evt) {
	}

	default void remove(UploadEvent evt) {
	}
}
