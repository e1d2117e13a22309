/*
 * Ties two boolean settings, checkOnLaunch and wifiOnly, in both directions to two switches:
 * executeBindings sets each switch's checked state from the view model, and listener objects send
 * user toggles back to it. Dirty bits are 1 checkOnLaunch, 2 wifiOnly, 4 view model and 8 full
 * rebind; setters and field-change callbacks set them, and executeBindings takes and clears them.
 * The two listener instances are cached in fields and re-pointed at each new view model.
 */
package app.binding;

import com.talvero.R;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.databinding.adapters.CompoundButtonBindingAdapter;
import app.upgrade2.SettingsViewModel;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;

public class SettingsBindingImpl extends SettingsBinding {
	// view ids mapped to their index in the bindings array
	public static final SparseIntArray sViewsWithIds = new SparseIntArray();
	static {
		// These five views have ids but no expressions; listing them fixes their slots 3 to 7 in
		// the eight-entry bindings array, with slot 0 the root and slots 1 and 2 the switches.
		sViewsWithIds.put(R.id.toolbar, 3);
		sViewsWithIds.put(R.id.firstText, 4);
		sViewsWithIds.put(R.id.firstLabel, 5);
		sViewsWithIds.put(R.id.secondText, 6);
		sViewsWithIds.put(R.id.secondLabel, 7);
	}

	public FirstCheckedListener firstListener;
	public SecondCheckedListener secondListener;

	// bit set of the bindings that still have to be executed
	public long mDirtyFlags = -1L;
	public final LinearLayout rootLayout;

	public SettingsBindingImpl(DataBindingComponent c, View v) {
		this(c, v, ViewDataBinding.mapBindings(c, v, 8, null, sViewsWithIds));
	}

	public SettingsBindingImpl(DataBindingComponent c, View v, Object[] b) {
		// Handles and ids differ here: primaryText gets the view with id firstLabel, secondaryText
		// gets secondLabel, firstLabel gets firstText and secondLabel gets secondText.
		super(c, v, 2, (TextView) b[5], (TextView) b[7], (Switch) b[1], (Switch) b[2], (TextView) b[4], (TextView) b[6], (Toolbar) b[3]);
		rootLayout = (LinearLayout) b[0];
		rootLayout.setTag(null);
		firstSwitch.setTag(null);
		secondSwitch.setTag(null);
		this.setRootTag(v);
		this.markAllDirty();
	}

	@Override
	public boolean onFieldChange(int i, Object o, int u) {
		switch(i) {
			case 0: return this.onChangeCheckOnLaunch((ObservableBoolean) o, u);
			case 1: return this.onChangeWifiOnly((ObservableBoolean) o, u);
		}
		return false;
	}

	@Override
	public void setViewModel(SettingsViewModel m) {
		this.viewModel = m;
		synchronized(this) {this.mDirtyFlags |= 4L;}
		this.notifyPropertyChanged(19);
		super.requestRebind();
	}

	public void markAllDirty() {
		// Bit 8 lies in masks 12, 13 and 14, so the first pass sets both checked states and both
		// listeners.
		synchronized(this) {mDirtyFlags = 8L;}
		this.requestRebind();
	}

	public final boolean onChangeCheckOnLaunch(ObservableBoolean s, int u) {
		switch(u) {
			case 0 : {
				// Only id 0 marks bit 1; other ids return false and request no rebind.
				synchronized(this) {this.mDirtyFlags |= 1L;}
				return true;
			}
			case -1: return false;
		}
		return false;
	}

	public final boolean onChangeWifiOnly(ObservableBoolean s, int u) {
		switch(u) {
			case 0 : {
				synchronized(this) {this.mDirtyFlags |= 2L;}
				return true;
			}
			case -1: return false;
		}
		return false;
	}

	@Override
	public void executeBindings() {
		long dirtyFlags;
		synchronized(this) {
			dirtyFlags = this.mDirtyFlags;
			mDirtyFlags = 0L;
		}
		SettingsViewModel viewModel = this.viewModel;
		FirstCheckedListener wifiOnlyListener = null;
		SecondCheckedListener checkOnLaunchListener = null;
		boolean checkOnLaunch = false;
		boolean wifiOnly = false;
		if((dirtyFlags & 15L) != 0L) {
			// Both listeners are refreshed only when the view model bit or the full rebind bit is
			// set; with a null view model the locals stay null, so the setListeners calls below
			// pass null.
			if((dirtyFlags & 12L) != 0L && viewModel != null) {
				FirstCheckedListener first = this.firstListener;
				// Created once and kept in the field, so later rebinds reuse the same object and
				// only swap its view model.
				if(first == null) {first = new FirstCheckedListener(); this.firstListener = first;}
				wifiOnlyListener = first.setViewModel(viewModel);
				SecondCheckedListener second = this.secondListener;
				if(second == null) {second = new SecondCheckedListener(); this.secondListener = second;}
				checkOnLaunchListener = second.setViewModel(viewModel);
			}
			// 13 is 1|4|8: checkOnLaunch slot, view model or full rebind; it drives firstSwitch.
			if((dirtyFlags & 13L) != 0L) {
				ObservableBoolean viewModelCheckOnLaunch = null;
				if(viewModel != null) {viewModelCheckOnLaunch = viewModel.checkOnLaunch;}
				// Re-registering slot 0 against the current field means a swapped-out view model's
				// field no longer reaches onFieldChange.
				this.updateRegistration(0, viewModelCheckOnLaunch);
				if(viewModelCheckOnLaunch != null) {checkOnLaunch = viewModelCheckOnLaunch.get();}
			}
			// 14 is 2|4|8; wifiOnly drives secondSwitch.
			if((dirtyFlags & 14L) != 0L) {
				ObservableBoolean viewModelWifiOnly = null;
				if(viewModel != null) {viewModelWifiOnly = viewModel.wifiOnly;}
				this.updateRegistration(1, viewModelWifiOnly);
				if(viewModelWifiOnly != null) {wifiOnly = viewModelWifiOnly.get();}
			}
		}
		// Example: the view model's wifiOnly flips, so bit 2 is set; 2 & 13 and 2 & 12 are both 0,
		// so only secondSwitch's checked state is updated, by the mask 14 branch.
		if((dirtyFlags & 13L) != 0L) {CompoundButtonBindingAdapter.setChecked(firstSwitch, checkOnLaunch);}
		if((dirtyFlags & 12L) != 0L) {
			// Crossed in name only: firstSwitch gets the second listener, which reports to
			// onCheckOnLaunchChanged, and secondSwitch the first, for onWifiOnlyChanged; each
			// matches the flag its switch shows above.
			CompoundButtonBindingAdapter.setListeners(firstSwitch, checkOnLaunchListener, null);
			CompoundButtonBindingAdapter.setListeners(secondSwitch, wifiOnlyListener, null);
		}
		if((dirtyFlags & 14L) != 0L) {CompoundButtonBindingAdapter.setChecked(secondSwitch, wifiOnly);}
	}

	@Override
	public boolean hasPendingBindings() {
		synchronized(this) {
			if(mDirtyFlags != 0L) {return true;}
			return false;
		}
	}

	/**
	 * Forwards checked changes to onWifiOnlyChanged; relies on being attached only while its view
	 * model is non-null.
	 */
	public static class FirstCheckedListener implements CompoundButton.OnCheckedChangeListener {
		public SettingsViewModel viewModel;

		public FirstCheckedListener setViewModel(SettingsViewModel m) {
			this.viewModel = m;
			// Returning null for a null model lets executeBindings attach no listener, instead of
			// one with nothing to call.
			return m == null ? null : this;
		}

		@Override
		public void onCheckedChanged(CompoundButton b, boolean c) {
			viewModel.onWifiOnlyChanged(b, c);
		}
	}

	/**
	 * Forwards checked changes to onCheckOnLaunchChanged under the same non-null rule.
	 */
	public static class SecondCheckedListener implements CompoundButton.OnCheckedChangeListener {
		public SettingsViewModel viewModel;

		public SecondCheckedListener setViewModel(SettingsViewModel m) {
			this.viewModel = m;
			return m == null ? null : this;
		}

		@Override
		public void onCheckedChanged(CompoundButton b, boolean c) {
			viewModel.onCheckOnLaunchChanged(b, c);
		}
	}
}
