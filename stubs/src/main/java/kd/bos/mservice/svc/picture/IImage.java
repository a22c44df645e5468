// Stand-in for the host platform (not the platform itself): an image control.
package kd.bos.mservice.svc.picture;

public interface IImage {
	void setUrl(String url);
}
