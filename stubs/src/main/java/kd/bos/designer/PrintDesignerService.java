// Stand-in for the host platform (not the platform itself): the print designer's service. The old print templates are
// closed when the system property devportal.oldprintclose is "true".
package kd.bos.designer;

import kd.bos.service.IFormDesignService;

public class PrintDesignerService implements IFormDesignService {
	@Override
	public boolean isOldPrintClose() {
		return Boolean.getBoolean("devportal.oldprintclose");
	}
}
