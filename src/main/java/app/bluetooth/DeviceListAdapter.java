/*
 * Feeds a RecyclerView from a list of DeviceListItem, where headers and device rows share one list
 * and are told apart by whether info is null. setItems replaces the list and updateDevice
 * refreshes or appends one device; both notify the adapter. onBindViewHolder wires each device
 * row's tap to the DeviceSelectionListener.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The device picker's list: section headers and devices. A tap on a device reports it to the
 * listener; scan results refresh a listed device or are added at the end.
 */
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.RowHolder> {

    public interface DeviceSelectionListener {
        void onDeviceSelected(BluetoothDevice device, ConnectionType connectionType);
    }

    /** A header (text only) or a device row. */
    public static class DeviceListItem {
        public final String header;
        public final BluetoothDeviceInfo info;

        public DeviceListItem(String header) {
            this.header = header;
            this.info = null;
        }

        public DeviceListItem(BluetoothDeviceInfo info) {
            this.header = null;
            this.info = info;
        }

        public boolean isHeader() {
            return info == null;
        }

        /**
         * Only for device rows, because a header has no info. The result is the milliseconds since
         * the device was last reported.
         */
        public long getTimeSinceSeen() {
            return SystemClock.elapsedRealtime() - info.lastSeen;
        }
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView detail;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(android.R.id.text1);
            detail = view.findViewById(android.R.id.text2);
        }
    }

    private final DeviceSelectionListener listener;
    private List<DeviceListItem> items = new ArrayList<>();

    public DeviceListAdapter(DeviceSelectionListener listener) {
        this.listener = listener;
    }

    public void setItems(List items) {
        // Copies the list, so the caller's later edits don't show without another setItems;
        // notifyDataSetChanged redraws every row.
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list held by the adapter, not a copy.
     */
    public List getItems() {
        return items;
    }

    public void updateDevice(BluetoothDevice device, ConnectionType type, int rssi) {
        for (int i = 0; i < items.size(); i++) {
            BluetoothDeviceInfo info = items.get(i).info;
            // Devices match by address, and the null check skips headers. The first match wins and
            // ends the search.
            if (info != null && info.device.getAddress().equals(device.getAddress())) {
                info.rssi = rssi;
                info.lastSeen = SystemClock.elapsedRealtime();
                notifyItemChanged(i);
                return;
            }
        }
        // An unknown device goes at the very end, after every section, not under any header.
        items.add(new DeviceListItem(new BluetoothDeviceInfo(device, type, rssi)));
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 0 for headers and 1 for devices; onCreateViewHolder picks the layout from this.
        return items.get(position).isHeader() ? 0 : 1;
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // simple_list_item_1 has only text1, so a header holder's detail is null; header binding
        // never touches it.
        int layout = viewType == 0 ? android.R.layout.simple_list_item_1 : android.R.layout.simple_list_item_2;
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        DeviceListItem item = items.get(position);
        if (item.isHeader()) {
            holder.title.setText(item.header);
            holder.itemView.setOnClickListener(null);
            return;
        }
        BluetoothDeviceInfo info = item.info;
        holder.title.setText(BluetoothSupport.getDisplayName(info.device));
        holder.detail.setText(info.type + "  " + info.device.getAddress() + "  " + info.rssi + " dBm");
        // The listener gets the device and transport captured for this row at bind time.
        holder.itemView.setOnClickListener(v -> listener.onDeviceSelected(info.device, info.type));
    }
}
