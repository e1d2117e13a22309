/*
 * Shows a flat RecyclerView list that mixes band rows with sweep rows (ranges that belong to a
 * band) and reports clicks and swipes on them to a BandSweepListener. Callers replace the whole
 * list through setItems, which diffs it against the previous list, or remove single sweeps with
 * removeSweep. Two flags shape the rows. sweepsEnabled is set from outside and gates every remove
 * button and all swiping. bandsEnabled is recomputed after each list change from the sweep count
 * and maxSweeps, and gates the band rows' buttons.
 */
package app.adapters;

import com.talvero.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.radar.model.Band;
import app.band.IntRange;
import app.bluetooth.BluetoothSupport;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class BandSweepAdapter extends RecyclerView.Adapter implements SwipeListener, SwipeFilter {

    /**
     * Display order is exactly as given by the caller; the adapter never sorts or groups it, and
     * setItems swaps in the caller's list itself.
     */
    private List<BandSweepItem> items = new ArrayList<>();

    private BandSweepListener listener;

    /**
     * Set from outside to lock the list: while false every remove button is disabled and no sweep
     * row reports itself as swipeable.
     */
    private boolean sweepsEnabled = true;
    /**
     * Derived state, recomputed by updateBandsEnabled; it turns false once the sweep count reaches
     * maxSweeps, which disables the band rows' buttons.
     */
    private boolean bandsEnabled = true;
    /**
     * -1 means no limit; any other value is compared against countSweeps.
     */
    private int maxSweeps = -1;

    public BandSweepAdapter(BandSweepListener listener) {
        setListener(listener);
    }

    /**
     * Returns the item at the given position.
     */
    private BandSweepItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns the total number of sweep items.
     */
    public int countSweeps() {
        // Counts items with a non-null sweep, so band rows never add to the total; the whole list
        // is scanned on every call.
        int count = 0;
        for (BandSweepItem item : items) {
            if (item.sweep != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the list of sweeps for the given band.
     * If the band has no sweeps, an empty list is returned.
     */
    public List<IntRange> getSweepsForBand(Band band) {
        List<IntRange> result = new ArrayList<>();
        for (BandSweepItem item : items) {
            // Bands are compared by reference, so the argument must be the same Band instance held
            // in the items; sweeps come back in list order.
            if (item.band == band) {
                if (item.sweep != null) {
                    result.add(item.sweep);
                }
            }
        }
        return result;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // TYPE_BAND gets the band layout; any other type value falls through to the sweep layout.
        if (type == BandSweepItem.TYPE_BAND) {
            return new BandViewHolder(inflater.inflate(R.layout.band_sweep_band_item, parent, false));
        } else {
            return new SweepViewHolder(inflater.inflate(R.layout.band_sweep_sweep_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates ItemViewHolder subclasses.
        var viewHolder = (ItemViewHolder) holder;
        viewHolder.bind(getItem(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    /**
     * Removes the given sweep from the adapter.
     *
     * @param band  The band whose sweep to remove.
     * @param range The range of the sweep to remove.
     * @return The removed sweep, or null the sweep was not found.
     */
    public IntRange removeSweep(Band band, IntRange range) {
        for (int i = 0; i < items.size(); ++i) {
            BandSweepItem item = items.get(i);
            // range is dereferenced, so it must not be null; band rows never match because their
            // sweep is null; only the first match is removed and later duplicates stay.
            if (item.band == band && range.equals(item.sweep)) {
                BandSweepItem removedItem = items.remove(i);
                notifyItemRemoved(i);

                // Removing a sweep can drop the count below maxSweeps, so band rows may need
                // re-enabling.
                updateBandsEnabled();
                return removedItem.sweep;
            }
        }
        return null;
    }

    /**
     * Sets the items for this adapter.
     * Applies a diff between the old and the new items, so notifyDataSetChanged isn't required.
     */
    public void setItems(List<BandSweepItem> items) {
        // The diff must be computed while this.items still holds the old list; swapping first
        // would compare the new list with itself and dispatch no changes.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new BandSweepDiffCallback(this.items, items));
        this.items = items;
        diffResult.dispatchUpdatesTo(this);

        // A new list may change the sweep count, so the band flag is rechecked after the updates
        // have been dispatched.
        updateBandsEnabled();
    }

    public void setMaxSweeps(int maxSweeps) {
        if (this.maxSweeps != maxSweeps) {
            this.maxSweeps = maxSweeps;
            updateBandsEnabled();
        }
    }

    /**
     * Sets the listener for this adapter.
     */
    public void setListener(BandSweepListener listener) {
        this.listener = listener;
    }

    public void setSweepsEnabled(boolean enabled) {
        if (sweepsEnabled != enabled) {
            sweepsEnabled = enabled;
            // Every row's remove button depends on this flag, so all rows are rebound.
            notifyItemRangeChanged(0, getItemCount());
        }
    }

    /**
     * Updates whether the band items are enabled, based on the maximum number of sweeps.
     */
    private void updateBandsEnabled() {
        // Example: with maxSweeps 3, two sweeps keep bands enabled, while a third makes 3 < 3
        // false and disables them.
        boolean enabled = maxSweeps == -1 || countSweeps() < maxSweeps;
        // Rows are rebound only when the flag actually flips, and only band rows are notified
        // because sweep rows ignore bandsEnabled.
        if (enabled != bandsEnabled) {
            bandsEnabled = enabled;
            for (int i = 0; i < items.size(); ++i) {
                if (!items.get(i).isSweep()) {
                    notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * One list entry: a band row has a null sweep, while a sweep row holds its range and owning
     * band. equals is not overridden, so two entries count as equal only when they are the same
     * object.
     */
    public static class BandSweepItem {
        public static final int TYPE_BAND = 0;
        public static final int TYPE_SWEEP = 1;

        private final int type;

        public IntRange sweep;
        public final Band band;

        public BandSweepItem(Band band) {
            this.type = TYPE_BAND;
            this.band = band;
            BluetoothSupport.checkNotNull(band, "Band cannot be null");
            this.sweep = null;
        }

        public BandSweepItem(Band band, IntRange sweep) {
            this.type = TYPE_SWEEP;
            this.sweep = sweep;
            this.band = band;
            BluetoothSupport.checkNotNull(sweep, "Sweep cannot be null");
            BluetoothSupport.checkNotNull(band, "Band cannot be null");
        }

        public int getType() {
            return type;
        }

        public boolean isSweep() {
            return this.getType() == TYPE_SWEEP;
        }

        @NonNull
        @Override
        public String toString() {
            if (getType() == TYPE_BAND) {
                return band.toString();
            } else {
                // Bounds are divided by 1000 and printed with exactly three decimals; for example
                // low 24050 and high 24250 give "24.050 - 24.250", and 500 gives ".500" because
                // the pattern requires no integer digit.
                NumberFormat formatter = new DecimalFormat("##.000");
                return String.format("%s - %s", formatter.format(sweep.low / 1000f), formatter.format(sweep.high / 1000f));
            }
        }
    }

    class BandSweepDiffCallback extends DiffUtil.Callback {

        private List<BandSweepItem> oldItems;
        private List<BandSweepItem> newItems;

        BandSweepDiffCallback(List<BandSweepItem> oldItems, List<BandSweepItem> newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Identity and contents both use reference equality, so a rebuilt item with equal
            // values is dispatched as a removal plus an insertion rather than a change.
            return oldItems.get(oldItemPosition).equals(newItems.get(newItemPosition));
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldItems.get(oldItemPosition).equals(newItems.get(newItemPosition));
        }

    }

    /**
     * Base holder for both row kinds: shows the item's toString as the title and sends clicks on
     * the remove button, not on the whole row, to the subclass's onClick.
     */
    public abstract class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleView;
        ImageButton removeButton;

        ItemViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.title);
            removeButton = view.findViewById(R.id.remove_button);
            removeButton.setOnClickListener(this);
        }

        public void bind(BandSweepItem item) {
            titleView.setText(item.toString());
        }

        /**
         * Rows are not swipeable unless a subclass overrides this.
         */
        public boolean canSwipe() {
            return false;
        }

    }

    private class BandViewHolder extends ItemViewHolder {

        BandViewHolder(View view) {
            super(view);
        }

        @Override
        public void bind(BandSweepItem item) {
            super.bind(item);
            // Band rows need both flags: the list must be unlocked and below the sweep limit.
            removeButton.setEnabled(bandsEnabled && sweepsEnabled);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION appears while the row is being removed or its position is pending, so
            // the click is dropped instead of indexing the list.
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                BandSweepItem item = getItem(position);
                listener.onBandClicked(item.band);
            }
        }

    }

    class SweepViewHolder extends ItemViewHolder {

        SweepViewHolder(View view) {
            super(view);
        }

        @Override
        public void bind(BandSweepItem item) {
            super.bind(item);
            removeButton.setEnabled(sweepsEnabled);
        }

        @Override
        public boolean canSwipe() {
            // Sweep rows are swipeable only while sweeps are enabled.
            return sweepsEnabled;
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                BandSweepItem item = getItem(position);
                listener.onSweepClicked(item.band, item.sweep);
            }
        }

    }

    @Override
    public boolean canSwipe(RecyclerView.ViewHolder holder) {
        // Delegates to the holder, so each row kind keeps its own rule: band rows never, sweep
        // rows only while sweepsEnabled.
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        return itemViewHolder.canSwipe();
    }

    @Override
    public void onItemSwiped(int position, RecyclerView.ViewHolder viewHolder) {
        if (listener != null) {
            BandSweepItem item = getItem(position);
            // A swipe is reported as an edit of that sweep; the adapter leaves its items unchanged
            // and the listener decides what follows.
            listener.onSweepEdited(item.band, item.sweep);
        }
    }

    /**
     * Callbacks receive the band and, for sweep events, the range stored in the tapped or swiped
     * item.
     */
    public interface BandSweepListener {
        void onBandClicked(Band band);
        void onSweepClicked(Band band, IntRange sweep);
        void onSweepEdited(Band band, IntRange sweep);
    }

}
