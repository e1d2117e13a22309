/*
 * Shows a strip of screen icons that can be dragged into a new order or swiped away. entries holds
 * every Screen, but only the checked ones appear as rows, so each adapter position is mapped to
 * the n-th checked entry before use. A move swaps entries in the full list. A swipe unchecks the
 * screen and reports it to the ReorderListener.
 */
package app.adapters;

import com.talvero.R;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.alerts3.Screen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReorderableAdapter extends RecyclerView.Adapter implements DragReorderCallback.DragListener {
    public ReorderListener callback;
    public List<Screen> entries;

    public ReorderableAdapter(ReorderListener listener, List<Screen> list) {
        callback = listener;
        // The list must exist before setEntries, which clears it and copies the given items in.
        entries = new ArrayList();
        setEntries(list);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ReorderViewHolder) holder, position);
    }

    // Maps an adapter position onto the n-th visible entry
    public Screen getVisibleEntry(int position) {
        // Unchecked entries are skipped. With A checked, B unchecked and C checked, position 1
        // returns C, and any position of 2 or more returns null.
        int visibleCount = 0;
        for (int i = 0; i < entries.size(); i++) {
            Screen screen = entries.get(i);
            if (screen.isChecked()) {
                if (visibleCount == position) {
                    return screen;
                }
                visibleCount++;
            }
        }
        return null;
    }

    public final int countChecked() {
        int count = 0;
        for (int index = 0; index < entries.size(); index++) {
            Screen screen = entries.get(index);
            if (screen.isChecked()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the live list in its current order, not a copy.
     */
    public List getEntries() {
        return entries;
    }

    public void bindItem(ReorderViewHolder holder, int position) {
        Screen entry = getVisibleEntry(position);
        holder.bind(entry);
    }

    @Override
    public ReorderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        Resources resources = parent.getResources();
        ImageView iconView = new ImageView(context);
        iconView.setId(R.id.reorder_handle);
        // Each icon is 100 dp wide and as tall as the parent, with a 5 pixel margin on each side.
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100.0f, resources.getDisplayMetrics());
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams((int) width, -1);
        params.rightMargin = 5;
        params.leftMargin = 5;
        iconView.setLayoutParams(params);
        return new ReorderViewHolder(iconView);
    }

    public void setEntries(List<Screen> items) {
        entries.clear();
        entries.addAll(items);
        notifyDataSetChanged();
    }

    public void updateEntry(Screen screen) {
        if (screen != null) {
            for (int index = 0; index < entries.size(); index++) {
                Screen current = entries.get(index);
                // Matches by title and copies only the checked flag. Each match redraws every row,
                // since the number of visible rows may change.
                if (current.title.equals(screen.title)) {
                    current.setChecked(screen.isChecked());
                    notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onDragStarted(RecyclerView.ViewHolder viewHolder) {
        View view = viewHolder.itemView;
        view.animate().scaleX(1.2f).scaleY(1.2f).setDuration(250L).start();
    }

    @Override
    public boolean onItemMoved(RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        if (from != null && to != null) {
            int visibleIndex1 = from.getAdapterPosition();
            Screen item1 = getVisibleEntry(visibleIndex1);
            // Visible positions are turned into full-list indices, so unchecked entries keep their
            // places. Dragging visible 0 (A at index 0) onto visible 1 (C at index 2) swaps
            // indices 0 and 2 and leaves B at 1.
            int index1 = entries.indexOf(item1);
            int visibleIndex2 = to.getAdapterPosition();
            Screen item2 = getVisibleEntry(visibleIndex2);
            int index2 = entries.indexOf(item2);
            Collections.swap(entries, index1, index2);
            notifyItemMoved(visibleIndex1, visibleIndex2);
            return true;
        }
        return false;
    }

    @Override
    public void onDragFinished(RecyclerView.ViewHolder viewHolder) {
        View view = viewHolder.itemView;
        // Undoes the enlargement from onDragStarted and any fade from onChildDrawn.
        view.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(250L);
    }

    @Override
    public void onChildDrawn(RecyclerView.ViewHolder viewHolder, float dX, float dY) {
        if (dY != 0.0f) {
            // The fade follows the vertical offset as a fraction of the row height, so an offset
            // of half the height gives alpha 0.5. Movement that is only horizontal leaves alpha as
            // it is.
            float alphaAmount = Math.abs(dY) / viewHolder.itemView.getHeight();
            viewHolder.itemView.setAlpha(1.0f - alphaAmount);
        }
    }

    @Override
    public void onItemSwiped(RecyclerView.ViewHolder viewHolder) {
        int index = viewHolder.getAdapterPosition();
        Screen screen = getVisibleEntry(index);
        // Unchecking first lowers countChecked by one, which matches the removal notified next.
        screen.setChecked(false);
        notifyItemRemoved(index);
        ReorderListener reorderListener = callback;
        if (reorderListener != null) {
            reorderListener.onEntryDismissed(screen);
        }
    }

    @Override
    public int getItemCount() {
        return countChecked();
    }

    public static class ReorderViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;

        public ReorderViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.reorder_handle);
        }

        public void bind(Screen screen) {
            iconView.setImageDrawable(screen.icon);
        }
    }

    public interface ReorderListener {
        void onEntryDismissed(Screen screen);
    }
}
