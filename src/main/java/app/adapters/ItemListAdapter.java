/*
 * Shows one row per band, each with a nested list of that band's alert profiles and its locked and
 * muted state. The adapter keeps its own copy of the last data in diffHelper, which setItems diffs
 * against the incoming data before copying, so RecyclerView gets per-row change events; updateItem
 * edits that copy for one band. inflateViewHolder and ItemViewHolder.createAdapter are the points
 * a subclass overrides to use another layout and nested adapter.
 */
package app.adapters;

import com.talvero.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.alerts3.FrequencyBandAlerts;
import app.alerts3.AlertProfile;
import app.radar.model.Band;

public class ItemListAdapter extends RecyclerView.Adapter
{
	public ItemClickListener clickListener;

	/**
	 * Copy of the data last shown; bindItem reads each band's alerts from here, not from the
	 * caller's object.
	 */
	public FrequencyBandAlerts diffHelper = new FrequencyBandAlerts();
	public Band[] items;

	public interface ItemClickListener
	{
		void onItemClick(Band band, List alerts);
	}

	/**
	 * diffHelper is already initialised when setItems runs here, so the first call diffs against a
	 * newly constructed FrequencyBandAlerts.
	 */
	public ItemListAdapter(FrequencyBandAlerts alerts, ItemClickListener clickListener)
	{
		setItems(alerts);
		setClickListener(clickListener);
	}

	@Override
	public int getItemCount()
	{
		return items.length;
	}

	@NonNull
	@Override
	public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		return inflateViewHolder(inflater, parent, viewType);
	}

	public ItemViewHolder inflateViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType)
	{
		View view = inflater.inflate(R.layout.alert_title_item, parent, false);

		return new ItemViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
	{
		bindItem((ItemViewHolder)holder, position);
	}

	public void bindItem(ItemViewHolder holder, int position)
	{
		Band band = items[position];

		holder.bind(band, diffHelper.getAlerts(band));
	}

	public void setClickListener(ItemClickListener clickListener)
	{
		this.clickListener = clickListener;
	}

	public void setItems(FrequencyBandAlerts alerts)
	{
		if (alerts == null)
		{
			// Null empties the copy and forces a full refresh instead of a diff.
			diffHelper.clear();

			items = diffHelper.getBands();

			notifyDataSetChanged();

			return;
		}
		// The diff must run before copyFrom, while diffHelper still holds the old data; once
		// copied, old and new would compare equal and no change would be dispatched.
		DiffUtil.calculateDiff(new ItemDiffCallback(diffHelper, alerts)).dispatchUpdatesTo(this);

		diffHelper.copyFrom(alerts);

		items = alerts.getBands();
	}

	public void updateItem(Band band, List alerts)
	{
		if (diffHelper != null)
		{
			diffHelper.setAlerts(band, alerts);

			// Finds the row by instance identity and refreshes only the first match; a band not in
			// items still has its alerts stored, but no row is redrawn.
			for (int i = 0; i < items.length; i++)
			{
				if (items[i] == band)
				{
					notifyItemChanged(i);

					break;
				}
			}
		}
	}

	public class ItemViewHolder extends RecyclerView.ViewHolder
	{
		public Band band = Band.Invalid;

		public List alerts;

		public View clickView;
		public SignalHistoryAdapter historyAdapter;
		public TextView lockedView;
		public TextView mutedView;
		public RecyclerView recyclerView;
		public TextView titleView;

		public ItemViewHolder(View view)
		{
			super(view);

			titleView = view.findViewById(R.id.title_view);
			lockedView = view.findViewById(R.id.locked_view);
			mutedView = view.findViewById(R.id.muted_view);

			// createAdapter runs inside this constructor, so an override runs before its own
			// subclass's fields are assigned.
			historyAdapter = createAdapter();

			recyclerView = view.findViewById(R.id.recycler_view);
			recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
			recyclerView.setAdapter(historyAdapter);

			clickView = view.findViewById(R.id.focus_switch_view);
			clickView.setOnClickListener(this::dispatchClick);
		}

		public void bind(Band band, List alerts)
		{
			this.band = band;
			this.alerts = alerts;

			Context context = titleView.getContext();

			titleView.setText(context.getString(R.string.alert_title, band.toString()));

			historyAdapter.setHistory(band, alerts);

			// Expects a non-empty list; the first profile's locked and muted flags stand for the
			// whole band.
			AlertProfile profile = (AlertProfile)alerts.get(0);

			lockedView.setText(context.getString(R.string.locked_alerts, context.getString(profile.locked ? R.string.yes : R.string.no)));
			mutedView.setText(context.getString(R.string.muted_alerts, context.getString(profile.muted ? R.string.yes : R.string.no)));
		}

		public SignalHistoryAdapter createAdapter()
		{
			return new SignalHistoryAdapter();
		}

		public final void dispatchClick(View view)
		{
			// alerts stays null until the first bind, so clicks on a row that was never bound are
			// ignored.
			if (clickListener != null && alerts != null)
			{
				clickListener.onItemClick(band, alerts);
			}
		}
	}
}
