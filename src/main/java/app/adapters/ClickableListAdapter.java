/*
 * Shows ProgressItem rows through data binding and sends three kinds of touch to separate
 * listeners: a row click, a click on the badge view and a long press on the row. The item list is
 * null until setItems, and getItemCount reports zero until then. A swipe is allowed only when
 * canSwipe approves the item bound to the holder.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.progress.ProgressItem;
import app.binding.ProgressItemBinding;

import java.util.ArrayList;
import java.util.List;

public class ClickableListAdapter extends RecyclerView.Adapter implements SwipeFilter {
    public ViewItemClickListener clickListener;
    public ViewItemClickListener longClickListener;
    public List<ProgressItem> items;
    public ViewItemLongClickListener swipeListener;

    public ClickableListAdapter() {
        this(null);
    }

    public ClickableListAdapter(ViewItemClickListener viewItemClickListener) {
        setClickListener(viewItemClickListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ClickableViewHolder) holder, position);
    }

    public boolean isSwipeable(ClickableViewHolder holder) {
        ProgressItem item = holder.binding.getItem();
        // A row can be swiped only when an item is bound, its state is IDLE and it is not done. A
        // holder with no item bound can never be swiped.
        return (item == null || item.getState() != ProgressItem.State.IDLE || item.isDone()) ? false : true;
    }

    public void bindItem(ClickableViewHolder holder, int position) {
        ProgressItem item = items.get(position);
        holder.bind(item);
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ProgressItemBinding binding = ProgressItemBinding.inflateItem(inflater, parent, false);
        return new ClickableViewHolder(binding);
    }

    public void setClickListener(ViewItemClickListener listener) {
        clickListener = listener;
    }

    public void setLongClickListener(ViewItemClickListener listener) {
        longClickListener = listener;
    }

    public void setSwipeListener(ViewItemLongClickListener listener) {
        swipeListener = listener;
    }

    public void setItems(List<ProgressItem> list) {
        // The first call copies the list. Later calls clear and refill the same list object, then
        // every row is rebound.
        List items = this.items;
        if (items == null) {
            this.items = new ArrayList(list);
        } else {
            items.clear();
            this.items.addAll(list);
        }
        notifyDataSetChanged();
    }

    /** Puts a row that was swiped away but kept back in view. */
    public void restoreItem(int position) {
        notifyItemChanged(position);
    }

    /** Puts every swiped row back in view. */
    public void clearSwipe() {
        notifyDataSetChanged();
    }

    @Override
    public boolean canSwipe(RecyclerView.ViewHolder viewHolder) {
        return isSwipeable((ClickableViewHolder) viewHolder);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public class ClickableViewHolder extends RecyclerView.ViewHolder {
        public ProgressItemBinding binding;

        public ClickableViewHolder(ProgressItemBinding progressItemBinding) {
            super(progressItemBinding.getRoot());
            ClickableViewHolder holder = this;
            binding = progressItemBinding;
            // The lambdas read the listener fields when a click happens, so listeners set after
            // the holders exist still take effect.
            itemView.setOnClickListener(view -> holder.onRowClick(view));
            // A click on the badge view goes to longClickListener, not to clickListener.
            binding.badgeView.setOnClickListener(view -> holder.onButtonClick(view));
            // A long press goes to swipeListener and returns its result.
            itemView.setOnLongClickListener(view -> holder.onRowLongClick(view));
        }

        public ProgressItem getItem() {
            return binding.getItem();
        }

        public void bind(ProgressItem item) {
            binding.setItem(item);
            // Applies the new item at once instead of on the next frame, so the row shows it
            // before layout.
            binding.executePendingBindings();
        }

        private void onRowClick(View view) {
            if (clickListener != null) {
                int position = getAdapterPosition();
                // A click during a removal animation has no position and is dropped.
                if (position == RecyclerView.NO_POSITION) return;
                clickListener.onItemClick(view, items.get(position), position);
            }
        }

        public final void onButtonClick(View view) {
            if (longClickListener != null) {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                longClickListener.onItemClick(view, items.get(position), position);
            }
        }

        public final boolean onRowLongClick(View view) {
            if (swipeListener != null) {
                int position = getAdapterPosition();
                // A long press with no position, or with no listener set, still reports itself as
                // consumed.
                if (position == RecyclerView.NO_POSITION) return true;
                ViewItemLongClickListener viewItemLongClickListener = swipeListener;
                return viewItemLongClickListener.onItemLongClick(view, items.get(position), position);
            }
            return true;
        }
    }
}
