/*
 * Shows a list of strings in a RecyclerView using a caller-supplied item layout and text view id,
 * and reports item clicks with the string and its position to a ViewItemClickListener.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class StringListAdapter extends RecyclerView.Adapter {

    /**
     * Raw list kept by reference, not copied; each element is cast to String when shown, so a
     * non-string element throws ClassCastException. A null list is shown as empty.
     */
    private List items;
    private int layoutRes;
    private int textViewId;

    private ViewItemClickListener listener;

    public StringListAdapter(List items, int layoutRes, int textViewId, ViewItemClickListener listener) {
        this.items = items;
        this.listener = listener;
        this.layoutRes = layoutRes;
        this.textViewId = textViewId;
    }

    protected String getItem(int position) {
        // The empty string is returned only for a null list, which getItemCount reports as zero
        // items.
        return items != null ? (String) items.get(position) : "";
    }

    @NonNull
    @Override
    public StringViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutRes, parent, false);
        return new StringViewHolder(view);

    }

    /**
     * onBindViewHolder routes every bind through this method, so overriding it changes how each
     * row is filled.
     */
    public void bindItem(StringViewHolder viewHolder, int position) {
        viewHolder.bind(getItem(position));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        var viewHolder = (StringViewHolder) holder;
        bindItem(viewHolder, position);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    class StringViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView textView;

        StringViewHolder(View view) {
            super(view);
            // textViewId must exist in the inflated layout, otherwise bind calls setText on null.
            textView = view.findViewById(textViewId);
            view.setOnClickListener(this);
        }

        void bind(String key) {
            textView.setText(key);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                int position = getAdapterPosition();
                // A row being removed or not yet laid out reports NO_POSITION, and its click is
                // ignored.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                listener.onItemClick(view, getItem(position), position);
            }
        }
    }

}
