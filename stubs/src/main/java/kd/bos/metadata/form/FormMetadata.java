// Stand-in for the host platform (not the platform itself): the design metadata of a form, read from the store's JSON
// form of the form.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {
	private final LocaleString name;

	public FormMetadata(LocaleString name) {
		this.name = name;
	}

	public LocaleString getName() {
		return name;
	}
}
