// Stand-in for the host platform (not the platform itself): what a bill or base-data form is opened with, and the
// primary key of the row it shows (kept as the custom param "pkid").
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {
	public void setPkId(Object pkId) {
		setCustomParam("pkid", pkId);
	}
}
