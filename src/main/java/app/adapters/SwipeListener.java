/*
 * Receives the adapter position and holder of a row once it is swiped.
 */
package app.adapters;

import androidx.recyclerview.widget.RecyclerView;

public interface SwipeListener
{
	void onItemSwiped(int position, RecyclerView.ViewHolder holder);
}
