package talmelia.pro.library.commons;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Callback that receives a RecyclerView holder after it is bound.
 */
public interface ViewHolderListener {
	void onViewHolderBound(RecyclerView.ViewHolder holder);
}
