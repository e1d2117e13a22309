/*
 * Adapts View clicks to a ClickCallback that also receives a position fixed at construction. This
 * lets one shared callback tell which listener's view was clicked.
 */
package app.ui.listeners;

import android.view.View;

public final class ClickListener implements View.OnClickListener {
    public final int position;
    public final ClickCallback callback;

    public interface ClickCallback {
        void onClicked(int position, View v);
    }

    /**
     * The callback must be non-null because onClick invokes it without a check.
     */
    public ClickListener(ClickCallback clickCallback, int i) {
        this.callback = clickCallback;
        this.position = i;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        this.callback.onClicked(this.position, v);
    }
}
