/*
 * Receives a clicked view along with the item and position it shows.
 */
package app.adapters;

import android.view.View;

public interface ViewItemClickListener
{
	void onItemClick(View view, Object item, int position);
}
