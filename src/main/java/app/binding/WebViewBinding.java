/*
 * Abstract binding holding a single WebView handle and a profile view model slot that the concrete
 * subclass applies through setViewModel.
 */
package app.binding;

import android.view.View;
import android.webkit.WebView;

import app.upgrade2.ProfileViewModel;

import androidx.databinding.ViewDataBinding;

public abstract class WebViewBinding extends ViewDataBinding {
	public ProfileViewModel viewModel;

	public final WebView webView;

	public WebViewBinding(Object c, View v, int i, WebView w) {
		super(c, v, i);
		webView = w;
	}

	public abstract void setViewModel(ProfileViewModel m);
}
