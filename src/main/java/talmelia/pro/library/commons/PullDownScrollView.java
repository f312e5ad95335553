package talmelia.pro.library.commons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView whose content, once scrolled to the top, can be pulled further down: it tells its
 * listener how far (damped), and when the finger lets go, so that a card can follow the pull and
 * close or snap back.
 */
public class PullDownScrollView extends ScrollView {

	public interface PullChangedListener {
		/**
		 * scrollY is the content's own scroll, pullY how far it is pulled beyond the top, released
		 * true when the finger has let go.
		 */
		void onPullChanged(PullDownScrollView scrollView, int scrollY, float pullY, boolean released);
	}

	private PullChangedListener listener;
	private float startY = -1;

	public PullDownScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPullChangedListener(PullChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener != null) listener.onPullChanged(this, t, 0, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (startY < 0 || getScrollY() > 0) startY = event.getY();
				float pull = (event.getY() - startY) / 2;
				if (getScrollY() == 0 && pull > 0 && listener != null) {
					listener.onPullChanged(this, 0, pull, false);
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				startY = -1;
				if (listener != null) listener.onPullChanged(this, getScrollY(), 0, true);
				break;
		}
		return super.onTouchEvent(event);
	}
}
