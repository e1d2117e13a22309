/*
 * Robolectric tests that inflate a list screen, set an adapter and force a fixed-size measure and
 * layout, so the RecyclerView creates its rows and each row's labels can be read by adapter
 * position. The first test feeds a DeviceScanner encoded alert records and passes its alerts and
 * band count to AlertListAdapter. It checks the row labels, then replaces the scanner's alerts and
 * checks again. The second test checks that an ItemListAdapter row holds a nested list whose size
 * follows the box list given to updateItem.
 */
package app.adapters;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talvero.R;
import com.talvero.views.AlertListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.alerts3.AlertProfile;
import app.alerts3.DeviceScanner;
import app.alerts3.FrequencyBandAlerts;
import app.band.IntRange;
import app.io.V1Controller;
import app.radar.model.Band;
import app.radar.model.ActiveAlert;

@RunWith(RobolectricTestRunner.class)
public class AlertListAdapterTest {

    /** One alert-table record in the packet stand-in's layout: band mask, front direction. */
    static ActiveAlert alert(int bandMask, int frequency, int strength, boolean latest) {
        // The frequency is split into a high byte and then a low byte. For example, 34700 gives
        // 135 and then 140, since 135 × 256 = 34560.
        return new ActiveAlert(new byte[] {0x12, (byte) (frequency >> 8), (byte) frequency, (byte) strength, 0,
                (byte) (bandMask | 32), (byte) (latest ? 0x40 : 0)});
    }

    private static void layout(View view) {
        // A detached RecyclerView creates no children until it is measured and laid out. Without
        // this pass findViewHolderForAdapterPosition finds no holder.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    private static void assertRow(RecyclerView list, int position, String band, String frequency) {
        // A position with no laid-out holder makes this throw NullPointerException, so callers run
        // layout first.
        AlertListItem row = (AlertListItem) list.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(band, row.bandLabel.toString());
        assertEquals(frequency, row.frequencyLabel.toString());
    }

    @Test
    public void rowsShowTheScannersAlertsAndFollowItsChanges() {
        DeviceScanner scanner = new DeviceScanner(false, V1Controller.getInstance());
        scanner.update(Arrays.asList(alert(2, 34700, 5, true), alert(4, 24150, 3, false)));
        RecyclerView list = (RecyclerView) LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.list_screen, null);
        AlertListAdapter adapter = new AlertListAdapter(new FrequencyBandAlerts());
        list.setAdapter(adapter);

        // The scanner was given the Ka alert first, yet row 0 is asserted to be K and row 1 to be
        // Ka.
        adapter.updateAlerts(scanner.getAlerts(), scanner.getBandCount());
        layout(list);
        assertEquals(2, list.getChildCount());
        assertRow(list, 0, "K", "24.150");
        assertRow(list, 1, "Ka", "34.700");

        // The new list replaces the old alerts instead of adding to them. Afterwards the adapter
        // holds one item, the X alert at 10525, shown as 10.525.
        scanner.update(Arrays.asList(alert(8, 10525, 2, true)));
        adapter.updateAlerts(scanner.getAlerts(), scanner.getBandCount());
        layout(list);
        assertEquals(1, adapter.getItemCount());
        assertRow(list, 0, "X", "10.525");
    }

    private static List<AlertProfile> boxes(int count) {
        List<AlertProfile> boxes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each box is 50 wide and starts 100 above the previous one, so i = 2 gives 34200 to
            // 34250 and no two boxes overlap.
            boxes.add(new AlertProfile(new IntRange(34000 + i * 100, 34050 + i * 100), true, false, false, true));
        }
        return boxes;
    }

    @Test
    public void aBandsRowFollowsItsBoxListGrowingAndShrinking() {
        FrequencyBandAlerts alerts = new FrequencyBandAlerts();
        alerts.setAlerts(Band.Ka, boxes(1));
        RecyclerView list = (RecyclerView) LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.list_screen, null);
        ItemListAdapter adapter = new ItemListAdapter(alerts, (band, boxes) -> { });
        list.setAdapter(adapter);
        layout(list);

        // Growing to 3 and then shrinking to 1 checks both that added rows appear and that removed
        // rows leave the nested list.
        for (int count : new int[] {3, 1}) {
            adapter.updateItem(Band.Ka, boxes(count));
            layout(list);
            // Ka is the only band given boxes, so row 0 holds its nested list. Both the laid-out
            // children and the adapter's item count must equal count.
            RecyclerView rows = ((ItemListAdapter.ItemViewHolder) list.findViewHolderForAdapterPosition(0)).recyclerView;
            assertEquals(count, rows.getChildCount());
            assertEquals(count, rows.getAdapter().getItemCount());
        }
    }
}
