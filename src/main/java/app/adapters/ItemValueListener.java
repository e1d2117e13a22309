/*
 * Callback reporting that the checkable item at a list position changed value.
 */
package app.adapters;

import app.alerts3.SimpleCheckableItem;

public interface ItemValueListener
{
	void onValueChanged(int position, SimpleCheckableItem item);
}
