package talmelia.pro.library.commons;

/**
 * Hears a ScrollViewOverscroll scroll: x and y are the new scroll position, oldx and oldy the one
 * before.
 */
public interface ScrollViewListener {
	void onScrollChanged(ScrollViewOverscroll scrollView, int x, int y, int oldx, int oldy);
}
