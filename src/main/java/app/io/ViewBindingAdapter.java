/*
 * Static helpers that load a URL into a WebView and show or hide a view.
 */
package app.io;

import android.view.View;
import android.webkit.WebView;

public abstract class ViewBindingAdapter {

    public static void loadUrl(WebView webView, String url) {
        webView.loadUrl(url);
    }

    public static void setVisible(View v, boolean visible) {
        // Hidden views use GONE, so they also give up their layout space.
        v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

}
