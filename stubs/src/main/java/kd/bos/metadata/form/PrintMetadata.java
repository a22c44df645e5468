// Stand-in for the host platform (not the platform itself): the metadata of a print template.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;

public class PrintMetadata extends AbstractMetadata {
	public PrintMetadata(LocaleString name) {
		super(name);
	}
}
