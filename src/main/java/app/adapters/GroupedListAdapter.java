/*
 * Displays label/value rows broken up by titled header rows in a RecyclerView. Headers sit in a
 * SparseArray keyed by their adapter position. The total count is rows plus headers, and a
 * non-header position maps back to a row index by subtracting the headers at or before it.
 * toRowPosition and toAdapterPosition perform that mapping for binding, clicks and replaceRow, so
 * header positions must fit the final interleaved list. Row clicks reach the RowClickListener as
 * row indices, not adapter positions.
 */
package app.adapters;

import com.talvero.R;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import listeners.RowClickListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupedListAdapter extends RecyclerView.Adapter {

    private List<Row> rows;
    /**
     * Keys are adapter positions; SparseArray keeps its keys ascending, which the offset loops
     * below rely on.
     */
    private SparseArray<Header> headers = new SparseArray<>();

    private RowClickListener listener;

    public GroupedListAdapter() {
        this(null, null);
    }

    public GroupedListAdapter(List<Row> rows, RowClickListener listener) {
        // The given list is copied, so later changes to the caller's list are not seen; null or
        // empty leaves the adapter with no rows.
        this.rows = new ArrayList<>();

        if (rows != null && !rows.isEmpty()) {
            this.rows.addAll(rows);
        }

        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // 0 marks a header, matching getItemViewType.
        if (viewType == 0) {
            return new HeaderViewHolder(inflater.inflate(R.layout.grouped_list_header, parent, false));
        } else {
            return new RowViewHolder(inflater.inflate(R.layout.grouped_list_row, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (isHeaderPosition(position)) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.titleView.setText(headers.get(position).title);
        } else {
            // Example: headers at 0 and 3 give the order header, row 0, row 1, header, row 2, so
            // adapter position 4 binds row 2.
            Row row = rows.get(toRowPosition(position));
            RowViewHolder rowViewHolder = (RowViewHolder) holder;
            rowViewHolder.labelView.setText(row.label);
            rowViewHolder.valueView.setText(row.value);
        }
    }

    @Override
    public int getItemCount() {
        return rows.size() + headers.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return 0;
        } else {
            return 1;
        }
    }

    public void setRows(List<Row> rows) {
        // Cleared before copying, so a null list leaves no rows.
        this.rows.clear();

        if (rows != null) {
            this.rows.addAll(rows);
        }

        notifyDataSetChanged();
    }

    public void setHeaders(Header[] headers) {
        // A null array keeps the current headers and only triggers a full refresh.
        if (headers == null) {
            notifyDataSetChanged();
            return;
        }

        this.headers.clear();

        // Sorting is necessary in order to fix position offsets
        Arrays.sort(headers, GroupedListAdapter::compareHeaders);
        // The caller's array is sorted in place; two headers with the same position leave only the
        // later one, because append replaces an existing key.
        for (int i = 0; i < headers.length; ++i) {
            Header header = headers[i];
            this.headers.append(header.position, header);
        }

        notifyDataSetChanged();
    }

    public void clearListener() {
        this.listener = null;
    }

    public void replaceRow(int position, Row row) {
        // Positions outside the row list are ignored; the row index is converted so the matching
        // adapter slot is refreshed.
        if (position >= 0 && position < rows.size()) {
            rows.set(position, row);
            notifyItemChanged(toAdapterPosition(position));
        }
    }

    private static int compareHeaders(Header h1, Header h2) {
        if (h1.position < h2.position) {
            return -1;
        } else if (h1.position > h2.position) {
            return 1;
        }
        return 0;
    }

    /**
     * Converts an adapter position into a row position.
     */
    private int toRowPosition(int adapterPosition) {
        if (isHeaderPosition(adapterPosition)) {
            return -1;
        }
        int itemsBeforePosition = 0;
        // Each header at or before the position shifts it back by one; with headers at 0 and 3,
        // adapter position 4 passes both and yields row 2. Header positions return -1.
        for (int i = 0; i < headers.size() && headers.valueAt(i).position <= adapterPosition; ++i) {
            itemsBeforePosition--;
        }
        return adapterPosition + itemsBeforePosition;
    }

    /**
     * Converts a row position into an adapter position.
     */
    public int toAdapterPosition(int rowPosition) {
        int rowOffset = 0;
        // The bound grows with the offset because each header passed pushes the row one slot
        // further; with headers at 0 and 3, row 2 passes header 0 (0 <= 2) and then header 3 (3 <=
        // 3), giving adapter position 4.
        for (int i = 0; i < headers.size() && headers.valueAt(i).position <= rowPosition + rowOffset; ++i) {
            rowOffset++;
        }
        // If the position belongs to a header, move to the position after the header
        if (isHeaderPosition(rowPosition + rowOffset)) {
            rowPosition++;
        }
        return rowPosition + rowOffset;
    }

    private boolean isHeaderPosition(int position) {
        // A position is a header only if a Header was stored under exactly that key.
        return headers.get(position) != null;
    }

    public void setListener(RowClickListener listener) {
        this.listener = listener;
    }

    public static class Row {

        String label;
        String value;

        public Row(String label, String value) {
            this.value = value;
            this.label = label;
        }
    }

    public static class Header {

        String title;
        int position;

        public Header(int position, String title) {
            this.title = title;
            this.position = position;
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;

        public HeaderViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.text);
        }
    }

    class RowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView labelView, valueView;

        public RowViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            labelView = itemView.findViewById(R.id.text);
            valueView = itemView.findViewById(R.id.value);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Reports the row index derived from the layout position, together with the row's
                // parent and view.
                listener.onRowClick(v.getParent(), v, toRowPosition(getLayoutPosition()));
            }
        }

    }

}
