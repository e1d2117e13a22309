/*
 * Lists AlertProfile entries as text rows. setHistory stores the band and the list object. Each
 * row is built from its AlertProfile, that band and the row's 1-based number, plus its frequency
 * range when the entry is enabled.
 */
package app.adapters;

import com.talvero.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.radar.model.Band;
import app.alerts3.AlertProfile;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

public class SignalHistoryAdapter extends RecyclerView.Adapter {
    public List<AlertProfile> history;
    public Band currentBand;
    public NumberFormat distanceFormat;

    public SignalHistoryAdapter() {
        // Band.Invalid until the first setHistory.
        currentBand = Band.Invalid;
        distanceFormat = new DecimalFormat("#.000");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((HistoryViewHolder) holder, position);
    }

    public AlertProfile getItem(int position) {
        List list = history;
        // Before the first setHistory there is no list and null is returned. getItemCount is zero
        // then, so no row is ever bound to that null.
        if (list != null) {
            return (AlertProfile) list.get(position);
        }
        return null;
    }

    public void bindItem(HistoryViewHolder holder, int position) {
        AlertProfile item = getItem(position);
        holder.bind(currentBand, item);
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.signal_history_row, parent, false);
        return new HistoryViewHolder(view);
    }

    /**
     * The first call reports inserts; later calls redraw every row, as the new list may be
     * shorter or longer than before.
     */
    public void setHistory(Band band, List<AlertProfile> values) {
        currentBand = band;
        if (history == null) {
            history = values;
            notifyItemRangeInserted(0, values.size());
        } else {
            history = values;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        List<AlertProfile> list = history;
        return list != null ? list.size() : 0;
    }

    public class HistoryViewHolder extends RecyclerView.ViewHolder {
        public Band band;
        public TextView textView;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.row_text);
        }

        public void bind(Band band, AlertProfile alert) {
            this.band = band;
            Context context = textView.getContext();
            String bandText = this.band.toString();
            // Rows are numbered from one, so adapter position 0 shows as 1.
            int position = getAdapterPosition() + 1;
            // Enabled entries show the band, the number and the low and high bounds divided by
            // 1000 with three decimals, so a low of 24050 prints as "24.050". Disabled entries
            // show only the band and the number.
            String logText = alert.enabled ?
                    context.getString(R.string.custom_box_enabled,
                            bandText,
                            position,
                            SignalHistoryAdapter.this.distanceFormat.format(alert.frequencyRange.low / 1000.0f),
                            SignalHistoryAdapter.this.distanceFormat.format(alert.frequencyRange.high / 1000.0f)) :
                    context.getString(R.string.custom_box_disabled, bandText, position);
            textView.setText(logText);
        }
    }
}
