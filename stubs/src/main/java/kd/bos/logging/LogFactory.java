// Stand-in for the host platform (not the platform itself): hands out logs that write to standard error, apart from
// what the driver prints.
package kd.bos.logging;

public class LogFactory {
	public static Log getLog(Class<?> type) {
		return new Log() {
			@Override
			public void info(String message) {
				System.err.println("[log] INFO " + type.getSimpleName() + ": " + message);
			}

			@Override
			public void error(String message) {
				System.err.println("[log] ERROR " + type.getSimpleName() + ": " + message);
			}

			@Override
			public void error(Throwable error) {
				error(String.valueOf(error));
			}
		};
	}
}
