// Stand-in for the host platform (not the platform itself): traces; the stand-in records no spans.
package kd.bos.trace;

public class Tracer {
	public static TraceSpan create(String type, String name) {
		return () -> {
		};
	}
}
