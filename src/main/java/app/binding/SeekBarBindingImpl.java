/*
 * Binds two byte levels, a pending flag and a loaded flag from the device view model to labels,
 * seek bars and a button, and sends seek and click events back to it. Changes set bits in
 * mDirtyFlags (1 pending, 2 levelA, 4 levelB, 8 loaded, 16 view model, 32 full rebind) and request
 * a rebind; executeBindings takes and clears them and redoes only the matching updates. Events
 * arrive through ClickListener and SeekListener, which call back with a source id that onClicked
 * and onProgress switch on.
 */
package app.binding;

import com.talvero.R;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.databinding.adapters.SeekBarBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;
import app.io.ViewBindingAdapter;
import app.ui.listeners.ClickListener;
import app.ui.listeners.SeekListener;
import app.upgrade2.DeviceViewModel;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableByte;

public class SeekBarBindingImpl extends SeekBarBinding implements ClickListener.ClickCallback, SeekListener.SeekCallback {
	// view ids mapped to their index in the bindings array
	public static final SparseIntArray sViewsWithIds = new SparseIntArray();
	static {
		// spaceText has only an id, so it is listed to take slot 9 of the ten-entry bindings
		// array, which the constructor passes on as minText.
		sViewsWithIds.put(R.id.spaceText, 9);
	}

	// bit set of the bindings that still have to be executed
	public long mDirtyFlags = -1L;
	public final ConstraintLayout rootLayout;
	public final ImageView icon;
	public final View.OnClickListener reconnectListener;
	public final SeekBarBindingAdapter.OnProgressChanged levelBListener;
	public final View.OnClickListener clearResultListener;
	public final SeekBarBindingAdapter.OnProgressChanged levelAListener;

	public SeekBarBindingImpl(DataBindingComponent c, View v) {
		this(c, v, ViewDataBinding.mapBindings(c, v, 10, null, sViewsWithIds));
	}

	public SeekBarBindingImpl(DataBindingComponent c, View v, Object[] b) {
		// The 4 matches the four observed fields in onFieldChange; array slots follow the base
		// constructor's parameter order, so slot 3 becomes leftLabel and slot 2 volumeSeekBar.
		super(c, v, 4, (TextView) b[3], (TextView) b[6], (Button) b[8], (SeekBar) b[2], (SeekBar) b[5], (TextView) b[1], (TextView) b[9], (TextView) b[4]);
		leftLabel.setTag(null);
		rootLayout = (ConstraintLayout) b[0];
		rootLayout.setTag(null);
		icon = (ImageView) b[7];
		icon.setTag(null);
		rightLabel.setTag(null);
		actionButton.setTag(null);
		volumeSeekBar.setTag(null);
		brightnessSeekBar.setTag(null);
		valueText.setTag(null);
		maxText.setTag(null);
		this.setRootTag(v);
		// Each listener carries the source id that onClicked or onProgress switches on: 1 levelA,
		// 2 levelB, 3 clearResult, 4 reconnect.
		reconnectListener = new ClickListener(this, 4);
		levelBListener = new SeekListener(this, 2);
		clearResultListener = new ClickListener(this, 3);
		levelAListener = new SeekListener(this, 1);
		this.markAllDirty();
	}

	@Override
	public boolean onFieldChange(int i, Object o, int u) {
		switch(i) {
			case 0: return this.onChangePending((ObservableBoolean) o, u);
			case 1: return this.onChangeVolume((ObservableByte) o, u);
			case 2: return this.onChangeBrightness((ObservableByte) o, u);
			case 3: return this.onChangeLoaded((ObservableBoolean) o, u);
		}
		return false;
	}

	@Override
	public void setViewModel(DeviceViewModel m) {
		this.viewModel = m;
		synchronized(this) {this.mDirtyFlags |= 16L;}
		this.notifyPropertyChanged(19);
		super.requestRebind();
	}

	public void markAllDirty() {
		// Sets bit 32 alone, overwriting any other bits; every mask in executeBindings includes
		// 32, so one pass refreshes everything.
		synchronized(this) {mDirtyFlags = 32L;}
		this.requestRebind();
	}

	public final boolean onChangeLoaded(ObservableBoolean s, int u) {
		// As in the other change handlers, only id 0 sets the bit; any other id returns false and
		// requests nothing.
		switch(u) {
			case 0 : {
				synchronized(this) {this.mDirtyFlags |= 8L;}
				return true;
			}
			case -1: return false;
		}
		return false;
	}

	public final boolean onChangeVolume(ObservableByte b, int u) {
		switch(u) {
			case 0 : {
				synchronized(this) {this.mDirtyFlags |= 2L;}
				return true;
			}
			case -1: return false;
		}
		return false;
	}

	public final boolean onChangeBrightness(ObservableByte c, int u) {
		switch(u) {
			case 0 : {
				synchronized(this) {this.mDirtyFlags |= 4L;}
				return true;
			}
			case -1: return false;
		}
		return false;
	}

	public final boolean onChangePending(ObservableBoolean p, int u) {
		switch(u) {
			case 0 : {
				synchronized(this) {this.mDirtyFlags |= 1L;}
				return true;
			}
			case -1: return false;
		}
		return false;
	}

	@Override
	public final void onClicked(int sourceId, View v) {
		switch(sourceId) {
			case 3: {
				// The view model is read at click time, so listeners attached once keep working
				// after setViewModel; with none set, the click is dropped.
				DeviceViewModel viewModel = this.viewModel;
				if(viewModel != null) {viewModel.clearResult();}
				break;
			}
			case 4: {
				DeviceViewModel viewModel = this.viewModel;
				if(viewModel != null) {viewModel.reconnect();}
				break;
			}
		}
	}

	@Override
	public final void onProgress(int sourceId, SeekBar seekBar, int progress, boolean fromUser) {
		switch(sourceId) {
			case 1: {
				DeviceViewModel viewModel = this.viewModel;
				// Only user drags reach the view model; the setProgress calls in executeBindings
				// report fromUser false, so the bound value is not sent back.
				if(fromUser) {if(viewModel != null) {viewModel.setLevelA(progress);}}
				break;
			}
			case 2: {
				DeviceViewModel viewModel = this.viewModel;
				if(fromUser) {if(viewModel != null) {viewModel.setLevelB(progress);}}
				break;
			}
		}
	}

	@Override
	public void executeBindings() {
		long dirtyFlags;
		synchronized(this) {
			dirtyFlags = this.mDirtyFlags;
			// Bits are taken and cleared under the lock, so a change during the pass triggers
			// another one.
			mDirtyFlags = 0L;
		}
		DeviceViewModel viewModel = this.viewModel;
		boolean pending = false;
		String levelAText = null;
		byte levelA = 0;
		String levelBText = null;
		byte levelB = 0;
		boolean loaded = false;
		if((dirtyFlags & 63L) != 0L) {
			if((dirtyFlags & 49L) != 0L) {
				ObservableBoolean viewModelPending = null;
				if(viewModel != null) {viewModelPending = viewModel.pending;}
				this.updateRegistration(0, viewModelPending);
				if(viewModelPending != null) {pending = viewModelPending.get();}
			}
			if((dirtyFlags & 50L) != 0L) {
				ObservableByte viewModelLevelA = null;
				if(viewModel != null) {viewModelLevelA = viewModel.levelA;}
				this.updateRegistration(1, viewModelLevelA);
				if(viewModelLevelA != null) {levelA = viewModelLevelA.get();}
				// Byte.toString gives the signed value, -128 to 127; with no view model, levelA
				// stays 0 and the label shows 0.
				levelAText = Byte.toString(levelA);
			}
			if((dirtyFlags & 52L) != 0L) {
				ObservableByte viewModelLevelB = null;
				if(viewModel != null) {viewModelLevelB = viewModel.levelB;}
				this.updateRegistration(2, viewModelLevelB);
				if(viewModelLevelB != null) {levelB = viewModelLevelB.get();}
				levelBText = Byte.toString(levelB);
			}
			// 56 is 8|16|32: loaded controls enabled state of the labels and both seek bars.
			if((dirtyFlags & 56L) != 0L) {
				ObservableBoolean viewModelLoaded = null;
				if(viewModel != null) {viewModelLoaded = viewModel.loaded;}
				this.updateRegistration(3, viewModelLoaded);
				if(viewModelLoaded != null) {loaded = viewModelLoaded.get();}
			}
		}
		// Example: loaded turns true, so bit 8 is set; 8 & 56 is non-zero, so four text views and
		// both seek bars are enabled, while masks 49, 50 and 52 skip the other updates.
		if((dirtyFlags & 56L) != 0L) {
			leftLabel.setEnabled(loaded);
			rightLabel.setEnabled(loaded);
			volumeSeekBar.setEnabled(loaded);
			brightnessSeekBar.setEnabled(loaded);
			valueText.setEnabled(loaded);
			maxText.setEnabled(loaded);
		}
		if((dirtyFlags & 50L) != 0L) {
			TextViewBindingAdapter.setText(leftLabel, levelAText);
			SeekBarBindingAdapter.setProgress(volumeSeekBar, levelA);
		}
		// Only the full rebind bit attaches the click and seek listeners, since they read the view
		// model at event time instead of capturing it.
		if((dirtyFlags & 32L) != 0L) {
			icon.setOnClickListener(clearResultListener);
			actionButton.setOnClickListener(reconnectListener);
			// Only the progress-changed callback is given; the start-tracking, stop-tracking and
			// attribute-change slots stay null.
			SeekBarBindingAdapter.setOnSeekBarChangeListener(volumeSeekBar, null, null, levelAListener, null);
			SeekBarBindingAdapter.setOnSeekBarChangeListener(brightnessSeekBar, null, null, levelBListener, null);
		}
		if((dirtyFlags & 52L) != 0L) {
			TextViewBindingAdapter.setText(rightLabel, levelBText);
			SeekBarBindingAdapter.setProgress(brightnessSeekBar, levelB);
		}
		// The reconnect button's visibility follows pending through the app's setVisible adapter.
		if((dirtyFlags & 49L) != 0L) {ViewBindingAdapter.setVisible(actionButton, pending);}
	}

	@Override
	public boolean hasPendingBindings() {
		synchronized(this) {
			if(mDirtyFlags != 0L) {return true;}
			return false;
		}
	}
}
