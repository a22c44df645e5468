// Stand-in for the host platform (not the platform itself): sends actions to the client of a view.
package kd.bos.form;

public interface IClientViewProxy {
	void addAction(String name, Object data);
}
