// Stand-in for the host platform (not the platform itself): a logger.
package kd.bos.logging;

public interface Log {
	void info(String message);

	void info(String message, Throwable e);

	void error(Throwable e);

	void error(String message);

	void error(String message, Throwable e);

	void warn(String message);
}
