/*
 * Lists SimpleCheckableItem entries as check boxes. Each toggle is written back into its item and
 * then reported to the listener. setItems copies the given items into the adapter's own list and
 * redraws every row. Each holder finds its item by adapter position when its box changes.
 */
package app.adapters;

import com.talvero.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import app.alerts3.SimpleCheckableItem;

import java.util.ArrayList;
import java.util.List;

public class CheckableAdapter extends RecyclerView.Adapter {
    public ArrayList checkables;
    public ItemValueListener checkListener;

    public CheckableAdapter(ItemValueListener listener) {
        checkables = new ArrayList();
        setCheckListener(listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CheckableViewHolder) holder, position);
    }

    public void bindItem(CheckableViewHolder holder, int position) {
        SimpleCheckableItem item = (SimpleCheckableItem) checkables.get(position);
        holder.bind(item);
    }

    @Override
    public CheckableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.checkable_row, parent, false);
        return new CheckableViewHolder(view);
    }

    public void setItems(List<SimpleCheckableItem> items) {
        checkables.clear();
        checkables.addAll(items);
        notifyDataSetChanged();
    }

    public void setCheckListener(ItemValueListener listener) {
        checkListener = listener;
    }

    @Override
    public int getItemCount() {
        return checkables.size();
    }

    public class CheckableViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {
        public CheckBox checkBox;

        public CheckableViewHolder(View view) {
            super(view);
            // The root view of the row layout is the check box itself. The listener is attached
            // once here and stays with the holder across rebinds.
            checkBox = (CheckBox) view;
            checkBox.setOnCheckedChangeListener(this);
        }

        public void bind(SimpleCheckableItem item) {
            checkBox.setText(item.title);
            // setChecked fires onCheckedChanged whenever it changes the box's state. That handler
            // then stores the same value in the item at this holder's position.
            checkBox.setChecked(item.checked);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int position = getAdapterPosition();
            // A holder that was removed or not yet laid out has no position, and its toggle is
            // ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            SimpleCheckableItem simpleCheckableItem = (SimpleCheckableItem) checkables.get(position);
            // The item is updated first, so the listener receives it already holding the new
            // checked value.
            simpleCheckableItem.checked = isChecked;
            if (checkListener != null) {
                checkListener.onValueChanged(position, simpleCheckableItem);
            }
        }
    }
}
