// Stand-in for the host platform (not the platform itself): a log.
package kd.bos.logging;

public interface Log {
	void info(String message);

	void error(String message);

	void error(Throwable error);
}
