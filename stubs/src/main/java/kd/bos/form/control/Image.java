// Stand-in for the host platform (not the platform itself): an image control; it keeps the URL set on it.
package kd.bos.form.control;

import kd.bos.mservice.svc.picture.IImage;

public class Image extends Control implements IImage {
	@Override
	public void setUrl(String url) {
		setState("url", url);
	}
}
