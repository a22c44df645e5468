// Stand-in for the host platform (not the platform itself):  the view of an opened form.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
	FormShowParameter getFormShowParameter();

	<T extends Control> T getControl(String key);

	IDataModel getModel();

	<T> T getService(Class<T> type);

	IFormView getParentView();

	String getPageId();

	void showMessage(String message);

	void showTipNotification(String message);

	void showErrorNotification(String message);

	void showSuccessNotification(String message);

	void returnDataToParent(Object data);

	void close();

	void showTipNotification(String message, int duration);

	IFormView getView(String pageId);

	void showForm(FormShowParameter parameter);

	void openUrl(String url);

	void sendFormAction(IFormView view);

	void activate();

	void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

	void setVisible(Boolean visible, String... keys);

	void setEnable(Boolean enable, String... keys);

	void showSuccessNotification(String message, int duration);

	void updateView();

	void showMessage(String message, String detail, MessageTypes type);
}
