/*
 * Shows the current radar alerts as rows, one AlertListItem per AlertSource. updateAlerts swaps in
 * a new list and lets DiffUtil, driven by DiffCallback, rebind only the rows that changed.
 * clearAll empties the list with a range removal. Each bind reads the shared blink phase, the band
 * alert settings and the V1Controller instance to pick the arrow state, colour, level and alert
 * type of its row. setBlinkEnabled and setAlertSettings change that shared state and redraw rows.
 */
package app.adapters;

import com.talvero.R;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.radar.model.Band;
import app.radar.model.Direction;
import app.io.V1Controller;
import app.ui.ArrowState;
import com.talvero.views.AlertListItem;
import app.alerts3.AlertSource;
import app.alerts3.FrequencyBandAlerts;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class AlertListAdapter extends RecyclerView.Adapter {
    public V1Controller unitFormatter;
    public boolean blinkEnabled;
    public FrequencyBandAlerts alertSettings;
    public NumberFormat frequencyFormat;
    /**
     * updateAlerts assigns the caller's list to this field, so after the first update the adapter
     * holds that list object.
     */
    public List<AlertSource> alerts = new ArrayList(15);
    public int bandColor = 0;
    /**
     * Translucent light grey, used as the text colour of inactive alerts.
     */
    public final int defaultColor = Color.argb(140, 207, 207, 207);

    public AlertListAdapter(FrequencyBandAlerts alertSettings) {
        setAlertSettings(alertSettings);
        frequencyFormat = new DecimalFormat("##.000");
        unitFormatter = V1Controller.getInstance();
        diffCallback = new DiffCallback();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((AlertViewHolder) holder, position);
    }

    public void bindItem(AlertViewHolder holder, int position) {
        AlertSource item = alerts.get(position);
        holder.bind(item, position);
    }

    /**
     * Returns the size from before clearing, so callers know how many rows went away; it sends no
     * notification itself.
     */
    public int clearAlerts() {
        int count = alerts.size();
        alerts.clear();
        return count;
    }

    @Override
    public AlertViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.alert_list_row, parent, false);
        return new AlertViewHolder(itemView);
    }

    public class AlertViewHolder extends RecyclerView.ViewHolder {
        public AlertListItem alertItem;

        public AlertViewHolder(View view) {
            super(view);
            alertItem = (AlertListItem) view;
        }

        public void bind(AlertSource alertSource, int row) {
            ArrowState state;
            boolean active = alertSource.isActive();

            // Rows start ON and an inactive alert always fades. An active one blinks only while
            // blinkEnabled is false, the source asks to blink and the row is below the first two,
            // so rows 0 and 1 never blink.
            state = ArrowState.ON;
            if (active) {
                if (!blinkEnabled && alertSource.shouldBlink() && row > 1) {
                    state = ArrowState.BLINKING;
                }
            } else {
                state = ArrowState.FADING;
            }

            Band band = alertSource.getBand();
            String bandName = band.toString();
            // Divides the raw frequency by 1000 and prints three decimals, so 24150 becomes
            // "24.150".
            float mhz = alertSource.getFrequency() / 1000.0f;
            String freqText = frequencyFormat.format(mhz);
            // -1 is opaque white as an ARGB int.
            int textColor = active ? -1 : defaultColor;

            alertItem.setBlinkOn(blinkEnabled);
            alertItem.setBandLabel(bandName);

            // The label is cleared rather than left alone, so a recycled row never keeps the
            // frequency of the alert it showed before.
            if (alertSource.isFrequencyHidden()) {
                alertItem.setFrequencyLabel("");
                alertItem.setFrequencyTextColor(textColor);
            } else {
                alertItem.setFrequencyLabel(freqText);
                alertItem.setFrequencyTextColor(textColor);
            }

            Direction direction = alertSource.getDirection();
            int level = alertSource.getLevel(direction);
            level = unitFormatter.remapChannel(level);

            FrequencyBandAlerts alerts = alertSettings;
            int frequency = alertSource.getFrequency();
            int position = alerts.getAlertType(band, frequency);

            alertItem.setIndicator(direction, state, level, position, alertSource.getAlpha());
        }
    }


    public void clearAll() {
        int size = clearAlerts();
        notifyItemRangeRemoved(0, size);
    }

    public DiffCallback diffCallback;

    public void updateAlerts(List<AlertSource> alerts, int bandColor) {
        // The diff must run before clearAlerts, because the callback holds this.alerts itself and
        // clearing first would make the old list look empty. The new list is installed before
        // dispatching, so the rows that rebind read the new data.
        this.diffCallback.setLists(this.alerts, alerts);
        DiffUtil.DiffResult changes = DiffUtil.calculateDiff(this.diffCallback);
        clearAlerts();
        this.bandColor = bandColor;
        this.alerts = alerts;
        changes.dispatchUpdatesTo(this);
    }


    /*
     * Switches the blink phase and redraws every row when it changes.
     */
    public void setBlinkEnabled(boolean blinkOn) {
        // Only a real change redraws, and an empty list skips the notification.
        if (blinkEnabled != blinkOn) {
            blinkEnabled = blinkOn;
            if (!alerts.isEmpty()) {
                int length = getItemCount();
                notifyItemRangeChanged(0, length);
            }
        }
    }

    public void setAlertSettings(FrequencyBandAlerts settings) {
        alertSettings = settings;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return alerts.size();
    }
}
