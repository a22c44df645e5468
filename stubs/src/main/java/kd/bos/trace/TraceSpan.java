// Stand-in for the host platform (not the platform itself): a span of a trace.
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {
	@Override
	void close();
}
