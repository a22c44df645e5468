// Stand-in for the host platform (not the platform itself): the metadata of a form.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {
	public FormMetadata(LocaleString name) {
		super(name);
	}

	private FormAp rootAp = new FormAp();

	/** The form's root control: its language, size, background and style. */
	public FormAp getRootAp() {
		return rootAp;
	}

	public void setRootAp(FormAp rootAp) {
		this.rootAp = rootAp;
	}
}
