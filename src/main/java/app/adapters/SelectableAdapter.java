/*
 * Screen switch list in edit mode with a visible count, where a required screen's switch is
 * enabled only while more than one item is checked. updateScreen copies a screen's required flag
 * into the matching items and rebinds rows.
 */
package app.adapters;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.alerts3.Screen;

public class SelectableAdapter extends SwitchListAdapter
{
	public SelectableAdapter(SwitchListener switchListener, List<Screen> items)
	{
		super(switchListener, items);

		setEditable(true);
		setCountVisible(true);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
	{
		bindSwitchItem((SwitchViewHolder)holder, position);
	}

	public void bindSwitchItem(SwitchViewHolder holder, int position)
	{
		Screen item = (Screen)getItem(position);

		// A required screen can only be toggled while more than one is checked.
		holder.bind(item, !item.required || countChecked() > 1);
	}

	public void updateScreen(Screen screen)
	{
		if (screen != null)
		{
			List<Screen> items = getItems();
			for (int i = 0; i < items.size(); i++)
			{
				Screen itemScreen = items.get(i);
				// Updates every item with the same title, not just the first.
				if (itemScreen.title.equals(screen.title))
				{
					itemScreen.required = screen.required;

					notifyItemChanged(i);
				}
			}
		}
		// Each row's enabled state depends on the total checked count, so all rows are rebound;
		// with one item checked, a required row's switch is disabled.
		if (countVisible)
		{
			checkedCount = countChecked();

			notifyItemRangeChanged(0, getItemCount());
		}
	}
}
