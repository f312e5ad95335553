package talmelia.pro.library.commons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener when it scrolls, and also when it is pulled past its top or
 * bottom (the content then stays where it is), so that a chat can load older messages.
 */
public class ScrollViewOverscroll extends ScrollView {

	private ScrollViewListener listener;

	public ScrollViewOverscroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (listener != null) listener.onScrollChanged(this, x, y, oldx, oldy);
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		if (clampedY && listener != null) listener.onScrollChanged(this, scrollX, scrollY, scrollX, scrollY);
	}
}
