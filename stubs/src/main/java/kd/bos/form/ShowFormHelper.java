// Stand-in for the host platform (not the platform itself): builds the parameter that opens a list of an entity, shown
// as a modal dialog.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
	public static ListShowParameter createShowListForm(String billFormId, boolean isLookUp) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId(billFormId);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		return parameter;
	}
}
