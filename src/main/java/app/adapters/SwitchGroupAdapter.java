/*
 * Extends the band list so each row also has a lock switch and a mute switch, and each nested
 * alert gets its own on/off switch through SwitchItemAdapter. The row holder listens to its two
 * switches and is the SwitchListener of its nested adapter, writing each change into the bound
 * profiles before passing it to GroupSwitchListener. The two switches and the row's click area are
 * enabled only while at least one of the band's alerts is enabled.
 */
package app.adapters;

import com.talvero.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import java.util.List;

import app.alerts3.AlertProfile;
import app.alerts3.FrequencyBandAlerts;
import app.radar.model.Band;

public class SwitchGroupAdapter extends ItemListAdapter
{
	public GroupSwitchListener groupListener;

	/**
	 * One listener receives both the group switches and the per-alert switches each row forwards.
	 */
	public interface GroupSwitchListener extends SwitchItemAdapter.SwitchListener
	{
		void onLockedChanged(Band band, boolean isChecked);

		void onMutedChanged(Band band, boolean isChecked);
	}

	public SwitchGroupAdapter(FrequencyBandAlerts alerts, ItemClickListener clickListener, GroupSwitchListener groupListener)
	{
		super(alerts, clickListener);

		setGroupListener(groupListener);
	}

	@Override
	public ItemViewHolder inflateViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType)
	{
		View view = inflater.inflate(R.layout.alert_title_switch_item, parent, false);

		return new GroupViewHolder(view);
	}

	@Override
	public int getItemCount()
	{
		return items.length;
	}

	public void setGroupListener(GroupSwitchListener groupListener)
	{
		this.groupListener = groupListener;
	}

	/**
	 * True once any profile has enabled set; a null or empty list gives false.
	 */
	public static boolean anyChecked(List alerts)
	{
		if (alerts != null)
		{
			for (int i = 0; i < alerts.size(); i++)
			{
				if (((AlertProfile)alerts.get(i)).enabled)
				{
					return true;
				}
			}
		}
		return false;
	}

	public class GroupViewHolder extends ItemViewHolder implements CompoundButton.OnCheckedChangeListener, SwitchItemAdapter.SwitchListener
	{
		public SwitchCompat firstSwitch;
		public SwitchCompat secondSwitch;

		public GroupViewHolder(View view)
		{
			super(view);

			firstSwitch = view.findViewById(R.id.alert_switch_view);
			secondSwitch = view.findViewById(R.id.mute_switch_view);
		}

		@Override
		public void bind(Band band, List alerts)
		{
			super.bind(band, alerts);

			boolean active = SwitchGroupAdapter.anyChecked(alerts);

			firstSwitch.setEnabled(active);
			secondSwitch.setEnabled(active);
			clickView.setEnabled(active);

			// Listeners are removed while the state is set from the first profile; otherwise
			// binding a recycled row would fire onCheckedChanged and overwrite every profile's
			// locked or muted flag.
			firstSwitch.setOnCheckedChangeListener(null);
			secondSwitch.setOnCheckedChangeListener(null);

			AlertProfile profile = (AlertProfile)alerts.get(0);

			firstSwitch.setChecked(profile.locked);
			secondSwitch.setChecked(profile.muted);

			firstSwitch.setOnCheckedChangeListener(this);
			secondSwitch.setOnCheckedChangeListener(this);
		}

		@Override
		public SignalHistoryAdapter createAdapter()
		{
			// Passes this holder as the nested adapter's listener so per-alert toggles come back
			// through onSwitchChanged.
			return new SwitchItemAdapter(this);
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// Profiles are updated only while a group listener is attached.
			if (groupListener != null)
			{
				int id = buttonView.getId();

				// Any switch other than the lock switch is treated as the mute switch.
				if (id == R.id.alert_switch_view)
				{
					for (int i = 0; i < alerts.size(); i++)
					{
						((AlertProfile)alerts.get(i)).locked = isChecked;
					}
					groupListener.onLockedChanged(band, isChecked);
				}
				else
				{
					for (int i = 0; i < alerts.size(); i++)
					{
						((AlertProfile)alerts.get(i)).muted = isChecked;
					}
					groupListener.onMutedChanged(band, isChecked);
				}
			}
		}

		@Override
		public void onSwitchChanged(Band band, int position, boolean enabled)
		{
			((AlertProfile)alerts.get(position)).enabled = enabled;

			// With three profiles of which one is enabled, disabling it leaves none, so both
			// switches and the click area are disabled.
			boolean active = SwitchGroupAdapter.anyChecked(alerts);

			firstSwitch.setEnabled(active);
			secondSwitch.setEnabled(active);
			clickView.setEnabled(active);

			if (groupListener != null)
			{
				groupListener.onSwitchChanged(band, position, enabled);
			}
		}
	}
}
