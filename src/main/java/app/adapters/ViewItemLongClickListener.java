/*
 * Receives a long-clicked view with its item and position, returning a boolean result.
 */
package app.adapters;

import android.view.View;

public interface ViewItemLongClickListener
{
	boolean onItemLongClick(View view, Object item, int position);
}
