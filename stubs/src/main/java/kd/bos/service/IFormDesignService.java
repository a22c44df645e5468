// Stand-in for the host platform (not the platform itself): the form designer's service.
package kd.bos.service;

public interface IFormDesignService {
	/** Whether the old print templates are closed (neither created nor copied any more). */
	boolean isOldPrintClose();
}
