/*
 * Decides per row whether a swipe may start on that holder.
 */
package app.adapters;

import androidx.recyclerview.widget.RecyclerView;

public interface SwipeFilter
{
	boolean canSwipe(RecyclerView.ViewHolder holder);
}
