// Stand-in for the host platform (not the platform itself): a control to which the user uploads files.
package kd.bos.mservice.svc.attach;

import kd.bos.form.control.events.UploadListener;

public interface IAttachmentPanel {
	void addUploadListener(UploadListener listener);
}
