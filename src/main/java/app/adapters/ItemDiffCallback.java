/*
 * Tells DiffUtil how two FrequencyBandAlerts snapshots differ, treating each band's place in
 * getBands() as a row. Rows match when they hold the same Band instance, and a matched row is
 * unchanged when its alert lists are equal. Both band arrays are fetched once in the constructor
 * and used for every lookup.
 */
package app.adapters;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

import app.alerts3.FrequencyBandAlerts;
import app.radar.model.Band;

public class ItemDiffCallback extends DiffUtil.Callback
{
	public Band[] newArray;
	public FrequencyBandAlerts newItems;

	public Band[] oldArray;
	public FrequencyBandAlerts oldItems;

	public ItemDiffCallback(FrequencyBandAlerts oldItems, FrequencyBandAlerts newItems)
	{
		this.oldItems = oldItems;
		this.oldArray = oldItems.getBands();

		this.newItems = newItems;
		this.newArray = newItems.getBands();
	}

	// Compares the alert lists of both bands.
	@Override
	public boolean areContentsTheSame(int oldItemPosition, int newItemPosition)
	{
		Band oldItem = oldArray[oldItemPosition];
		Band newItem = newArray[newItemPosition];

		List oldAlerts = oldItems.getAlerts(oldItem);
		List newAlerts = newItems.getAlerts(newItem);

		// List.equals compares element by element, so the result depends on the profiles' own
		// equals.
		return oldAlerts.equals(newAlerts);
	}

	// Compares the bands themselves.
	@Override
	public boolean areItemsTheSame(int oldItemPosition, int newItemPosition)
	{
		return oldArray[oldItemPosition] == newArray[newItemPosition];
	}

	@Override
	public int getNewListSize()
	{
		return newArray.length;
	}

	@Override
	public int getOldListSize()
	{
		return oldArray.length;
	}
}
