/*
 * Implements the data-binding OnProgressChanged hook for a SeekBar. It forwards the progress value
 * and the fromUser flag, together with a position fixed at construction, to a SeekCallback, so a
 * shared callback can tell which listener fired.
 */
package app.ui.listeners;

import android.widget.SeekBar;

import androidx.databinding.adapters.SeekBarBindingAdapter;

public final class SeekListener implements SeekBarBindingAdapter.OnProgressChanged {
    public final int position;
    public final SeekCallback callback;

    public interface SeekCallback {
        void onProgress(int position, SeekBar seekBar, int progress, boolean fromUser);
    }

    /**
     * The callback must be non-null because every progress change invokes it directly.
     */
    public SeekListener(SeekCallback seekCallback, int i) {
        this.callback = seekCallback;
        this.position = i;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.callback.onProgress(this.position, seekBar, progress, fromUser);
    }
}
