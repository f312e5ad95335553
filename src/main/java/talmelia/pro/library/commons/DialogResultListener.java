package talmelia.pro.library.commons;

/**
 * Shown callers pass whether the dialog was cancelled, and "Ok" as text.
 */
public interface DialogResultListener {
	void onDialogResult(String tag, boolean cancelled, CharSequence text);
}
