package kd.bos.devportal.util;

/**
 * How a new layout page starts: empty, or inheriting the entity form's layout. The name is the value the layout
 * dialog's page-type field holds.
 */
public enum LayoutPageType {
	/**
	 * Callers store and compare toString(), so renaming a constant changes the page-type value.
	 */
	Empty, Inherit
}
