/*
 * Nested alert list whose rows show an on/off switch, reporting each toggle with the band, the row
 * position and the new state to a SwitchListener.
 */
package app.adapters;

import com.talvero.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.alerts3.AlertProfile;
import app.radar.model.Band;

public class SwitchItemAdapter extends SignalHistoryAdapter
{
	public SwitchListener switchListener;

	public interface SwitchListener
	{
		void onSwitchChanged(Band band, int position, boolean enabled);
	}

	public SwitchItemAdapter(SwitchListener switchListener)
	{
		setSwitchListener(switchListener);
	}

	@NonNull
	@Override
	public SwitchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		View view = inflater.inflate(R.layout.alert_item, parent, false);

		return new SwitchViewHolder(view);
	}

	public void setSwitchListener(SwitchListener listener)
	{
		this.switchListener = listener;
	}

	public class SwitchViewHolder extends HistoryViewHolder implements CompoundButton.OnCheckedChangeListener
	{
		public Switch switchView;

		public SwitchViewHolder(View view)
		{
			super(view);

			switchView = view.findViewById(R.id.alert_switch_view);
			switchView.setVisibility(View.VISIBLE);
			switchView.setOnCheckedChangeListener(this);
		}

		@Override
		public void bind(Band band, AlertProfile profile)
		{
			super.bind(band, profile);

			// The listener is detached while the bound state is set, so rebinding a recycled row
			// reports no toggle the user never made.
			switchView.setOnCheckedChangeListener(null);
			switchView.setChecked(profile.enabled);
			switchView.setOnCheckedChangeListener(this);
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// NO_POSITION means the holder is not tied to an adapter row, as during removal, so
			// the toggle is not forwarded.
			if (switchListener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
			{
				// The position indexes the band's alert list; SwitchGroupAdapter uses it as
				// alerts.get(position).
				switchListener.onSwitchChanged(band, getAdapterPosition(), isChecked);
			}
		}
	}
}
