// Stand-in for the host platform (not the platform itself): loggers, which write to standard error when the system
// property host.log is true and are silent otherwise.
package kd.bos.logging;

public class LogFactory {
	public static Log getLog(Class<?> type) {
		return new Log() {
			private void write(String level, String message, Throwable e) {
				if (Boolean.getBoolean("host.log")) {
					System.err.println(level + " " + type.getSimpleName() + ": " + message);
					if (e != null) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void info(String message) {
				write("INFO", message, null);
			}

			@Override
			public void info(String message, Throwable e) {
				write("INFO", message, e);
			}

			@Override
			public void error(Throwable e) {
				write("ERROR", String.valueOf(e), e);
			}

			@Override
			public void error(String message) {
				write("ERROR", message, null);
			}

			@Override
			public void error(String message, Throwable e) {
				write("ERROR", message, e);
			}

			@Override
			public void warn(String message) {
				write("WARN", message, null);
			}
		};
	}
}
