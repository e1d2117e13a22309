/*
 * Adapts Android's checked-change callback to a CheckedCallback that also receives a position
 * fixed at construction. This lets one callback shared by several listeners tell which one fired.
 */
package app.ui.listeners;

import android.widget.CompoundButton;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int position;
    public final CheckedCallback callback;

    public interface CheckedCallback {
        void onChecked(int position, CompoundButton compoundButton, boolean checked);
    }

    /**
     * The callback is stored without a check and called directly on every change, so it must be
     * non-null.
     */
    public CheckedChangeListener(CheckedCallback checkedCallback, int i) {
        this.callback = checkedCallback;
        this.position = i;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        this.callback.onChecked(this.position, compoundButton, z);
    }
}
