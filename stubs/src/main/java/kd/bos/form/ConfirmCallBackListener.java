// Stand-in for the host platform (not the platform itself):  the callback id of a confirm box; the answer goes to the form's plug-in.
package kd.bos.form;

public class ConfirmCallBackListener {
	private final String callBackId;

	public ConfirmCallBackListener(String callBackId) {
		this.callBackId = callBackId;
	}

	public String getCallBackId() {
		return callBackId;
	}
}
