// Stand-in for the host platform (not the platform itself): an attachment panel; the host tells its upload listeners
// of the files the user uploads or removes.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadListener;
import kd.bos.mservice.svc.attach.IAttachmentPanel;

public class AttachmentPanel extends Control implements IAttachmentPanel {
	private final List<UploadListener> uploadListeners = new ArrayList<>();

	@Override
	public void addUploadListener(UploadListener listener) {
		uploadListeners.add(listener);
	}

	public List<UploadListener> getUploadListeners() {
		return uploadListeners;
	}
}
