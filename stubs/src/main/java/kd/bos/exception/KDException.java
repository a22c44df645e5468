// Stand-in for the host platform (not the platform itself): the platform's exception; the message is the error
// code's pattern formatted with the arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final transient ErrorCode errorCode;

	public KDException(ErrorCode errorCode, Object... args) {
		this((Throwable) null, errorCode, args);
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(args == null || args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args), cause);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
