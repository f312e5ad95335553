package talmelia.pro.library.commons;

/**
 * Shown callers pass the cancel flag as value and "Ok" as text.
 */
public interface DialogResultListener {
	void onDialogResult(String tag, boolean value, CharSequence text);
}
