// Stand-in for the host platform (not the platform itself): the style of a control (its CSS text).
package kd.bos.metadata.form;

public class Style {
	private String style;

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}
}
