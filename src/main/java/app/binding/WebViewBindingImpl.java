/*
 * Loads the profile view model's url into the WebView and reloads it whenever the observable url
 * field or the view model changes. Bits are 1 url, 2 view model and 4 full rebind. Mask 7 covers
 * all three, so any dirty state re-reads the field and calls loadUrl.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;

import app.io.ViewBindingAdapter;
import app.upgrade2.ProfileViewModel;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableField;

public class WebViewBindingImpl extends WebViewBinding {
	/**
	 * Null because the only view, the WebView at slot 0, is the root, and no id-only views need
	 * slots.
	 */
	public static final SparseIntArray sViewsWithIds = null;

	// bit set of the bindings that still have to be executed
	public long mDirtyFlags = -1L;

	public WebViewBindingImpl(DataBindingComponent c, View v) {
		this(c, v, ViewDataBinding.mapBindings(c, v, 1, null, sViewsWithIds));
	}

	public WebViewBindingImpl(DataBindingComponent c, View v, Object[] b) {
		super(c, v, 1, (WebView) b[0]);
		webView.setTag(null);
		this.setRootTag(v);
		this.markAllDirty();
	}

	@Override
	public boolean onFieldChange(int i, Object o, int u) {
		switch(i) {
			case 0: return this.onChangeUrl((ObservableField<String>) o, u);
		}
		return false;
	}

	@Override
	public void setViewModel(ProfileViewModel m) {
		this.viewModel = m;
		synchronized(this) {this.mDirtyFlags |= 2L;}
		this.notifyPropertyChanged(19);
		super.requestRebind();
	}

	public void markAllDirty() {
		// Bit 4 lies in mask 7, so the first executeBindings pass loads the url.
		synchronized(this) {mDirtyFlags = 4L;}
		this.requestRebind();
	}

	public final boolean onChangeUrl(ObservableField<String> s, int u) {
		switch(u) {
			case 0 : {
				synchronized(this) {mDirtyFlags |= 1L;}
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
		ProfileViewModel viewModel = this.viewModel;
		String url = null;
		if((dirtyFlags & 7L) != 0L) {
			ObservableField<String> viewModelUrl = null;
			if(viewModel != null) {viewModelUrl = viewModel.url;}
			// Slot 0 follows the current view model's url field; with no view model, url stays
			// null and loadUrl receives null.
			this.updateRegistration(0, viewModelUrl);
			if(viewModelUrl != null) {url = viewModelUrl.get();}
		}
		if((dirtyFlags & 7L) != 0L) {ViewBindingAdapter.loadUrl(webView, url);}
	}

	@Override
	public boolean hasPendingBindings() {
		synchronized(this) {
			if(mDirtyFlags != 0L) {return true;}
			return false;
		}
	}
}
