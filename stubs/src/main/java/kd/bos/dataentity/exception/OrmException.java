// Stand-in for the host platform (not the platform itself): an error of the data layer, e.g. a document that cannot be read.
package kd.bos.dataentity.exception;

public class OrmException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public OrmException(String message) {
		super(message);
	}
}
