/*
 * Adapts ItemTouchHelper's drag and swipe callbacks to two small interfaces: a checker that
 * decides whether long-press dragging is on, and a listener that receives drag start and end,
 * moves, swipes and swipe offsets. Each forwarding call is skipped while the listener is null, and
 * both collaborators can be replaced later through the setters.
 */
package app.adapters;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class DragReorderCallback extends ItemTouchHelper.SimpleCallback
{
	public DragEnabledChecker dragChecker;
	public DragListener dragListener;

	/**
	 * dragDirs and swipeDirs are ItemTouchHelper direction flags handed straight to
	 * SimpleCallback; a swipeDirs of 0 gives no swipe directions even though
	 * isItemViewSwipeEnabled returns true.
	 */
	public DragReorderCallback(int dragDirs, int swipeDirs, DragEnabledChecker dragEnabledChecker, DragListener listener)
	{
		super(dragDirs, swipeDirs);

		setDragChecker(dragEnabledChecker);
		setDragListener(listener);
	}

	// Notifies the listener when a drag starts.
	@Override
	public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
	{
		if (ItemTouchHelper.ACTION_STATE_DRAG == actionState)
		{
			if (dragListener != null)
			{
				dragListener.onDragStarted(viewHolder);
			}
		}

		// The listener hears about the drag before the base class handles the new selection.
		super.onSelectedChanged(viewHolder, actionState);
	}

	// Forwards a swiped item to the listener.
	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
	{
		if (dragListener != null)
		{
			dragListener.onItemSwiped(viewHolder);
		}
	}

	public void setDragChecker(DragEnabledChecker dragChecker)
	{
		this.dragChecker = dragChecker;
	}

	public void setDragListener(DragListener listener)
	{
		this.dragListener = listener;
	}

	/**
	 * ItemTouchHelper calls clearView when an interaction and its settle animation end, after
	 * swipes as well as drags, so onDragFinished also fires after a swipe; the base call resets
	 * the view first.
	 */
	@Override
	public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
	{
		super.clearView(recyclerView, viewHolder);

		if (dragListener != null)
		{
			dragListener.onDragFinished(viewHolder);
		}
	}

	// Long-press dragging is enabled only when the checker allows it.
	@Override
	public boolean isLongPressDragEnabled()
	{
		// With no checker attached, a long press never starts a drag.
		return dragChecker != null ? dragChecker.isDragEnabled() : false;
	}

	@Override
	public boolean isItemViewSwipeEnabled()
	{
		// Touch swiping is always on; which directions count comes from swipeDirs.
		return true;
	}

	// Reports the swipe offsets to the listener while swiping.
	@Override
	public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
	{
		super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

		// Drag movement is not reported here; only swipe offsets reach onChildDrawn.
		if (ItemTouchHelper.ACTION_STATE_SWIPE == actionState)
		{
			if (dragListener != null)
			{
				dragListener.onChildDrawn(viewHolder, dX, dY);
			}
		}
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
	{
		// Returning false tells ItemTouchHelper the move did not happen, so without a listener
		// rows never reorder; a listener that returns true accepts the move to target's position.
		return dragListener != null ? dragListener.onItemMoved(viewHolder, target) : false;
	}

	public interface DragListener
	{
		void onChildDrawn(RecyclerView.ViewHolder viewHolder, float dX, float dY);

		void onDragStarted(RecyclerView.ViewHolder viewHolder);

		void onDragFinished(RecyclerView.ViewHolder viewHolder);

		void onItemSwiped(RecyclerView.ViewHolder viewHolder);

		boolean onItemMoved(RecyclerView.ViewHolder recyclerView, RecyclerView.ViewHolder target);
	}

	public interface DragEnabledChecker
	{
		boolean isDragEnabled();
	}
}
