/*
 * Renders four alert screens and checks that each one reflects the alerts in a DeviceScanner built
 * from synthetic alert records. Each test calls createView before update, because update fills the
 * views that createView made. It then inspects rows, drawn pixels, blink state or range markers.
 * clear() is checked to undo what update showed.
 */
package app.alerts2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;

import com.talvero.controllers.DeviceManager;
import com.talvero.views.AlertFrequencyRangeView;
import com.talvero.views.AlertListItem;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import app.alerts3.DeviceScanner;
import app.io.V1Controller;
import app.radar.model.ActiveAlert;
import app.radar.model.Band;
import app.status.DeviceStatus;
import display.AlertMarker;

/**
 * Native graphics mode makes Canvas drawing write real pixels into the bitmaps, and the sameAs
 * comparisons in the default-screen test depend on that.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    private final DeviceManager manager = DeviceManager.getInstance(RuntimeEnvironment.getApplication());
    private final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
    private final DeviceStatus status = new DeviceStatus(16);

    /** A scanner holding one front alert per band given (band, frequency in MHz); the first is shown. */
    private static DeviceScanner scannerWith(Object... bandsAndFrequencies) {
        List<ActiveAlert> alerts = new ArrayList<>();
        // Arguments come in pairs, a band then an Integer frequency, so the index steps by two. An
        // odd count throws ArrayIndexOutOfBoundsException at i + 1, and a swapped pair throws
        // ClassCastException.
        for (int i = 0; i < bandsAndFrequencies.length; i += 2) {
            int frequency = (Integer) bandsAndFrequencies[i + 1];
            // The frequency is split high byte first, so 34700 (0x878C) becomes 0x87, 0x8C. The
            // band's code is combined with a fixed bit. The last byte is set only for the first
            // pair, which is what marks that alert as the shown one.
            alerts.add(new ActiveAlert(new byte[] {0x11, (byte) (frequency >> 8), (byte) frequency, 5, 0,
                    (byte) (((Band) bandsAndFrequencies[i]).code | 32), (byte) (i == 0 ? 0x40 : 0)}));
        }
        // A new scanner is built on every call, so each update receives only the alerts passed in
        // that call.
        DeviceScanner scanner = new DeviceScanner(false, V1Controller.getInstance());
        scanner.update(alerts);
        return scanner;
    }

    private static Bitmap draw(View root, View view) {
        // Layout must run before the view's width and height are read; otherwise they are zero and
        // createBitmap throws IllegalArgumentException.
        root.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 600, 800);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void listScreenRowsFollowTheScanner() {
        ListScreen screen = new ListScreen(manager);
        RecyclerView list = (RecyclerView) screen.createView(parent);
        screen.update(status, scannerWith(Band.Ka, 34700, Band.K, 24150), true);
        // Laying out the list is what binds its view holders; before that,
        // findViewHolderForAdapterPosition returns null.
        draw(list, list);
        assertEquals(2, list.getAdapter().getItemCount());
        // Ka was passed first yet sits at position 1, so row order does not follow input order.
        assertEquals("Ka", ((AlertListItem) list.findViewHolderForAdapterPosition(1).itemView).bandLabel.toString());

        screen.update(status, scannerWith(Band.X, 10525), true);
        draw(list, list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("10.525", ((AlertListItem) list.findViewHolderForAdapterPosition(0).itemView).frequencyLabel.toString());
    }

    @Test
    public void defaultScreenLightsTheShownAlertsBand() {
        DefaultScreen screen = new DefaultScreen(manager);
        View root = screen.createView(parent);
        screen.update(status, scannerWith(Band.K, 24150), true);
        Bitmap k = draw(root, screen.bandView);
        screen.update(status, scannerWith(Band.Ka, 34700), true);
        assertFalse(k.sameAs(draw(root, screen.bandView)));
        // After clear(), the strength view is captured as the empty state, and a new alert must
        // then change its pixels.
        screen.clear();
        Bitmap none = draw(root, screen.strengthView);
        screen.update(status, scannerWith(Band.Ka, 34700), true);
        assertFalse(none.sameAs(draw(root, screen.strengthView)));
    }

    @Test
    public void quadScreenLightsOnlyTheBandsItIsHanded() {
        QuadScreen screen = new QuadScreen(manager);
        screen.createView(parent);
        screen.update(status, scannerWith(Band.K, 24150), true);
        // With a K alert, the view at index 2 blinks and the one at index 1 does not; clear()
        // stops index 2 again.
        assertTrue(screen.views[1].hasNoBlinking());
        assertFalse(screen.views[2].hasNoBlinking());
        screen.clear();
        assertTrue(screen.views[2].hasNoBlinking());
    }

    @Test
    public void pictureScreenMarksEachAlertOnItsBandsRange() {
        PictureScreen screen = new PictureScreen(manager);
        screen.createView(parent);
        screen.update(status, scannerWith(Band.K, 24150, Band.X, 10525), true);
        assertEquals(1, screen.kRangeView.alerts.size());
        assertEquals(24150, ((AlertMarker) screen.kRangeView.alerts.get(0)).frequency);
        assertEquals(10525, ((AlertMarker) screen.xRangeView.alerts.get(0)).frequency);
        assertEquals(0, screen.kuRangeView.alerts.size());
        screen.clear();
        assertEquals(0, screen.kRangeView.alerts.size());
    }
}
