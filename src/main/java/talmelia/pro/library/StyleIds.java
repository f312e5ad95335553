/*
 * Names five style resources of R as int constants, each holding its resource id, so other code
 * can use these fields instead of R.style.
 */
package talmelia.pro.library;

/**
 * The code's names for the styles of R.
 */
public final class StyleIds {
	public static final int alertDialogTheme = R.style.alert_dialog_theme;
	public static final int darkDialogTheme = R.style.dark_dialog_theme;
	public static final int datePickerTheme = R.style.date_picker_theme;
	public static final int defaultDialogTheme = R.style.default_dialog_theme;
	public static final int popupMenuTheme = R.style.popup_menu_theme;
}
