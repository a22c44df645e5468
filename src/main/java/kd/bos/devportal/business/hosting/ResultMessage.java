package kd.bos.devportal.business.hosting;

/** Keys of a result map: RESULT holds the text shown to the user, MESSAGE a code for the caller. */
public enum ResultMessage {
	/**
	 * Reordering the constants changes their ordinal() and the iteration order of any EnumMap
	 * keyed by them.
	 */
	RESULT, MESSAGE
}
