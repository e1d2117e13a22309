/*
 * Base for lists of CheckableItem rows, each with a title, an info button and a switch; subclasses
 * provide onBindViewHolder and call SwitchViewHolder.bind with whether the toggle is enabled.
 * Flipping a switch writes the new state into the item, may refresh a cached checked count and
 * rebind every row, and then tells the SwitchListener. Tapping the row itself flips the switch
 * only when the adapter is editable and that toggle is enabled.
 */
package app.adapters;

import com.talvero.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.alerts3.CheckableItem;

import java.util.ArrayList;
import java.util.List;

public abstract class SwitchListAdapter extends RecyclerView.Adapter {

    /**
     * Owned list: setItems fills it from the caller's list, and each element is cast to
     * CheckableItem when read.
     */
    List items;

    boolean countVisible = false;

    /**
     * Cached result of countChecked, refreshed by setItems and, while countVisible is true, on
     * each toggle; while the count is hidden it can lag behind the items.
     */
    int checkedCount = 0;
    private boolean editable = false;

    SwitchListener listener;

    SwitchListAdapter(SwitchListener listener, List items) {
        this.listener = listener;
        this.items = new ArrayList<>();
        // The list is created before setItems so there is something to clear; a null argument
        // makes addAll throw.
        setItems(items);
    }

    protected CheckableItem getItem(int position) {
        return (CheckableItem) items.get(position);
    }

    protected List getItems() {
        return items;
    }

    public int countChecked() {
        int count = 0;
        for (int i = 0; i < items.size(); ++i) {
            if (getItem(i).isChecked()) {
                count++;
            }
        }
        return count;
    }

    public int getCheckedCount() {
        return checkedCount;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public SwitchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new SwitchViewHolder(inflater.inflate(R.layout.switch_item, parent, false));
    }

    public void setCountVisible(boolean visible) {
        if (visible != countVisible) {
            countVisible = visible;
            // All rows are rebound so they can show or hide the count.
            notifyItemRangeChanged(0, getItemCount());
        }
    }

    public void setEditable(boolean editable) {
        // No refresh follows because the flag is read at click time, so the change applies from
        // the next tap.
        this.editable = editable;
    }

    /**
    * Sets the items for this adapter.
    */
    public void setItems(List items) {
        this.items.clear();
        this.items.addAll(items);
        checkedCount = countChecked();
        notifyDataSetChanged();
    }

    public interface SwitchListener {
        void onItemChecked(boolean status, Object data);
        void onInfoButtonClicked(View view);
    }

    class SwitchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        TextView titleView;
        ImageButton infoButton;
        Switch toggle;

        SwitchViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);

            titleView = view.findViewById(R.id.title);

            infoButton = view.findViewById(R.id.info_button);
            infoButton.setOnClickListener(this);

            toggle = view.findViewById(R.id.toggle);
            toggle.setOnCheckedChangeListener(this);
        }

        public void bind(CheckableItem item, boolean enableToggle) {
            titleView.setText(item.getTitle());
            // The info button appears only for required items.
            infoButton.setVisibility(item.isRequired() ? View.VISIBLE : View.GONE);

            // The listener is detached while the recycled switch's state is restored, so
            // setChecked does not fire onCheckedChanged and rewrite the item or call the listener
            // during a bind.
            toggle.setOnCheckedChangeListener(null);
            toggle.setChecked(item.isChecked());
            toggle.setEnabled(enableToggle);
            toggle.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            CheckableItem item = getItem(position);
            item.setChecked(isChecked);

            // Every row is rebound because the shared count may be shown on each of them.
            if (countVisible) {
                checkedCount = countChecked();
                notifyItemRangeChanged(0, getItemCount());
            }

            if (listener != null) {
                listener.onItemChecked(isChecked, item);
            }
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();

            if (id == R.id.info_button) {
                if (listener != null) {
                    listener.onInfoButtonClicked(view);
                }
            } else {
                if (editable && toggle.isEnabled()) {
                    // setChecked fires onCheckedChanged, so a row tap updates the item and
                    // notifies the listener just as a direct switch tap does.
                    toggle.setChecked(!toggle.isChecked());
                }
            }
        }
    }

}
