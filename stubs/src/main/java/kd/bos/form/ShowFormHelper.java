// Stand-in for the host platform (not the platform itself): builds the parameters of standard forms.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
	/** A modal list of the entity's rows to pick from (one or several). */
	public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId(entityNumber);
		parameter.setMultiSelect(isMultiSelect);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		return parameter;
	}
}
