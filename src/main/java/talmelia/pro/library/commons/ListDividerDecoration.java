/*
 * Spaces out a RecyclerView's rows. getItemOffsets reserves room under each child: one pixel with
 * lines, or an 8dp gap without them. onDraw then paints a light gray line into that pixel under
 * each attached child.
 */
package talmelia.pro.library.commons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Separates the rows of a list: a thin line under each row, or, without lines, a gap between the
 * cards of a feed.
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration {
	private final boolean drawLines;
	private final Paint paint = new Paint();
	private final int gap;

	public ListDividerDecoration(Context context) {
		this(context, true);
	}

	public ListDividerDecoration(Context context, boolean drawLines) {
		this.drawLines = drawLines;
		paint.setColor(0xFFDDDDDD);
		// Converts 8dp to pixels, truncating; at density 2.75 this gives 22.
		gap = (int) (8 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(0, 0, 0, drawLines ? 1 : gap);
	}

	@Override
	public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		if (!drawLines) return;
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			// Fills exactly the one-pixel strip reserved below the child, so the line never
			// overlaps row content.
			canvas.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + 1, paint);
		}
	}
}
