// Stand-in for the host platform (not the platform itself): the platform's error codes; the message is the detail given.
package kd.bos.exception;

public class BosErrorCode {
	public static final ErrorCode sQL = new ErrorCode("bos.sql", "%s");
	public static final ErrorCode deleteFailed = new ErrorCode("bos.deleteFailed", "%s");
}
