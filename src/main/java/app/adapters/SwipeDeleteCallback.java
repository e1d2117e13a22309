/*
 * Lets rows be swiped away in the swipeFlag directions, with dragging off, drawing a red strip and
 * a delete icon in the space the row uncovers. A SwipeFilter can veto swiping per row; the
 * SwipeListener gets the position and holder once the swipe completes.
 */
package app.adapters;

import com.talvero.R;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

public class SwipeDeleteCallback extends ItemTouchHelper.SimpleCallback
{
	public Drawable background;
	public Drawable deleteBackground;
	public SwipeFilter swipeFilter;
	public SwipeListener swipeListener;

	public SwipeDeleteCallback(Context context, int swipeFlag, SwipeListener listener, SwipeFilter swipeFilter)
	{
		// No drag directions, only swipes.
		super(0, swipeFlag);

		this.swipeListener = listener;
		this.swipeFilter = swipeFilter;

		background = ContextCompat.getDrawable(context, R.drawable.delete_background);

		deleteBackground = new ColorDrawable(Color.RED);
	}

	// Forwards a swiped item to the listener.
	@Override
	public void onSwiped(RecyclerView.ViewHolder holder, int direction)
	{
		if (swipeListener != null)
		{
			swipeListener.onItemSwiped(holder.getAdapterPosition(), holder);
		}
	}

	// Allows no movement for items the filter rejects.
	@Override
	public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder holder)
	{
		// Returning 0 makes ItemTouchHelper ignore swipes on that row; without a filter every row
		// uses swipeFlag.
		return canSwipeItem(recyclerView, holder) ? super.getSwipeDirs(recyclerView, holder) : 0;
	}

	public boolean canSwipeItem(RecyclerView recyclerView, RecyclerView.ViewHolder holder)
	{
		if (swipeFilter != null)
		{
			return swipeFilter.canSwipe(holder);
		}
		return true;
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
	{
		return false;
	}

	// Draws the red background and the delete icon behind the swiped item.
	@Override
	public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
	{
		super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

		if (dX != 0)
		{
			View itemView = viewHolder.itemView;

			int top = itemView.getTop();
			int right = itemView.getRight();

			int itemHeight = itemView.getHeight();
			// Margin that centres the icon vertically: a 120 px row with a 48 px icon gives (120 -
			// 48) >> 1 = 36.
			int pad = (itemHeight - background.getIntrinsicHeight()) >> 1;

			// For a left swipe dX is negative, so the strip spans right + dX to right, the area
			// the row uncovered; right 1080 and dX -300 give 780 to 1080.
			deleteBackground.setBounds((int)dX + right, top, right, itemView.getBottom());

			int max = background.getIntrinsicHeight();

			int bottom = top + pad;
			right -= pad;
			// The icon sits pad in from the right edge and pad down from the top: with the numbers
			// above it spans right - 84 to right - 36 and top + 36 to top + 84.
			background.setBounds(right - max, bottom, right, bottom + max);
			// The strip is drawn first so the icon stays on top.
			deleteBackground.draw(c);
			background.draw(c);
		}
	}
}
