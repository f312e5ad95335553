package talmelia.pro.library;

/**
 * The code's names for the menus of R.
 */
public final class MenuIds {
	public static final int popupMenu = R.menu.popup_menu;
}
