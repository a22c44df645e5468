// Stand-in for the host platform (not the platform itself): an error found while saving metadata.
package kd.bos.metadata.exception;

public class ErrorInfo {
	private final String error;

	public ErrorInfo(String error) {
		this.error = error;
	}

	public String getError() {
		return error;
	}
}
