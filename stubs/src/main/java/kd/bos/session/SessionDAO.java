// Stand-in for the host platform (not the platform itself): the attributes of a user session.
package kd.bos.session;

public interface SessionDAO {
	String getAttribute(String key);

	void setAttribute(String key, String value);
}
