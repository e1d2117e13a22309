/*
 * Keeps the list screen in step with its view model by recording changes as bits and applying only
 * the affected updates. Setters and field-change callbacks set bits and request a rebind;
 * executeBindings takes and clears them, re-reads the observed fields and pushes values into the
 * views. Bits are 1 errorMessage, 2 offline, 4 view model, 8 list handler and 16 full rebind.
 */
package app.binding;

import com.talvero.R;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ClickableListAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;
import app.io.ViewBindingAdapter;
import app.upgrade2.UpgradeViewModel;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;

public class ListScreenBindingImpl extends ListScreenBinding {
	// view ids mapped to their index in the bindings array
	public static final SparseIntArray sViewsWithIds = new SparseIntArray();
	static {
		// The toolbar has an id but no binding expression, so it is listed to get slot 3 of the
		// four-entry bindings array.
		sViewsWithIds.put(R.id.toolbar, 3);
	}

	// bit set of the bindings that still have to be executed
	public long mDirtyFlags = -1L;
	public final ConstraintLayout rootLayout;

	public ListScreenBindingImpl(DataBindingComponent c, View v) {
		this(c, v, ViewDataBinding.mapBindings(c, v, 4, null, sViewsWithIds));
	}

	public ListScreenBindingImpl(DataBindingComponent c, View v, Object[] b) {
		// The 2 is the number of observed fields, errorMessage at slot 0 and offline at slot 1,
		// matching onFieldChange.
		super(c, v, 2, (TextView) b[1], (RecyclerView) b[2], (Toolbar) b[3]);
		titleText.setTag(null);
		recyclerView.setTag(null);
		rootLayout = (ConstraintLayout) b[0];
		rootLayout.setTag(null);
		this.setRootTag(v);
		// Replaces the initial -1 with bit 16 alone, which every mask in executeBindings includes,
		// so the first pass binds everything.
		this.markAllDirty();
	}

	@Override
	public boolean onFieldChange(int i, Object o, int u) {
		switch(i) {
			case 0: return this.onChangeErrorMessage((ObservableField<String>) o, u);
			case 1: return this.onChangeOffline((ObservableBoolean) o, u);
		}
		return false;
	}

	@Override
	public void setViewModel(UpgradeViewModel m) {
		this.viewModel = m;
		// Bit 4 feeds both field masks, so a new view model re-reads errorMessage and offline.
		synchronized(this) {this.mDirtyFlags |= 4L;}
		this.notifyPropertyChanged(19);
		super.requestRebind();
	}

	@Override
	public void setListHandler(ClickableListAdapter h) {
		this.listHandler = h;
		synchronized(this) {this.mDirtyFlags |= 8L;}
		this.notifyPropertyChanged(1);
		super.requestRebind();
	}

	public void markAllDirty() {
		synchronized(this) {mDirtyFlags = 16L;}
		this.requestRebind();
	}

	public final boolean onChangeErrorMessage(ObservableField<String> s, int u) {
		// Only the whole-object change id 0 marks bit 1 and asks for a rebind; the -1 case and any
		// other id return false and leave the flags alone.
		switch(u) {
			case 0 : {
				synchronized(this) {this.mDirtyFlags |= 1L;}
				return true;
			}
			case -1: return false;
		}
		return false;
	}

	public final boolean onChangeOffline(ObservableBoolean s, int u) {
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
			// Clearing under the lock means a change that arrives during this pass sets fresh bits
			// and is handled by a later pass.
			mDirtyFlags = 0L;
		}
		UpgradeViewModel viewModel = this.viewModel;
		ClickableListAdapter listHandler = this.listHandler;
		String errorMessage = null;
		boolean offline = false;
		if((dirtyFlags & 23L) != 0L) {
			if((dirtyFlags & 21L) != 0L) {
				ObservableField<String> viewModelErrorMessage = null;
				if(viewModel != null) {viewModelErrorMessage = viewModel.errorMessage;}
				// Registering slot 0 against the current field means that after a view model swap
				// only the new model's field reports to onFieldChange.
				this.updateRegistration(0, viewModelErrorMessage);
				if(viewModelErrorMessage != null) {errorMessage = viewModelErrorMessage.get();}
			}
			if((dirtyFlags & 22L) != 0L) {
				ObservableBoolean viewModelOffline = null;
				if(viewModel != null) {viewModelOffline = viewModel.offline;}
				this.updateRegistration(1, viewModelOffline);
				if(viewModelOffline != null) {offline = viewModelOffline.get();}
			}
		}
		// 21 is 1|4|16: errorMessage field, view model or full rebind.
		if((dirtyFlags & 21L) != 0L) {TextViewBindingAdapter.setText(titleText, errorMessage);}
		// Example: offline toggles, so onChangeOffline sets bit 2; 2 & 21 is 0, which leaves the
		// title text as is, while 2 & 22 is non-zero, so only visibility is re-read and applied.
		if((dirtyFlags & 22L) != 0L) {ViewBindingAdapter.setVisible(titleText, offline);}
		if((dirtyFlags & 24L) != 0L) {recyclerView.setAdapter(listHandler);}
	}

	@Override
	public boolean hasPendingBindings() {
		synchronized(this) {
			if(mDirtyFlags != 0L) {return true;}
			return false;
		}
	}
}
