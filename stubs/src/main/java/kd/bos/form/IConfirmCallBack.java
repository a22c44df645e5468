// Stand-in for the host platform (not the platform itself): a plug-in that is told the answer of a confirm box.
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {
	void confirmCallBack(MessageBoxClosedEvent e);
}
