/*
 * Checks that the K band's quad view draws differently only when a K alert is reported. Each case
 * builds a report of at most one front alert and runs it through a BandAlertTracker for K. It then
 * lays out the inflated screen and draws the K view into a bitmap, and the bitmaps are compared
 * pixel by pixel.
 */
package com.talvero.views;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;

import com.talvero.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

import app.alerts2.BandAlertTracker;
import app.alerts3.DeviceScanner;
import app.alerts3.FrequencyBandAlerts;
import app.io.V1Controller;
import app.radar.model.ActiveAlert;
import app.radar.model.Band;
import app.radar.model.Direction;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuadBandViewTest {

    /** The K band's view after a report holding one front alert of the given band. */
    private static Bitmap drawKViewFor(Band band, int frequency) {
        DeviceScanner scanner = new DeviceScanner(false, V1Controller.getInstance());
        // With a null band the scanner gets no update, which gives the picture with no alert.
        if (band != null) {
            // The frequency is split into its high and low bytes, with the cast keeping the low
            // eight bits. For example, 24150 gives 0x5E then 0x56.
            scanner.update(Collections.singletonList(new ActiveAlert(new byte[] {0x11, (byte) (frequency >> 8), (byte) frequency, 6, 0,
                    (byte) (band.code | 32), 0x40})));
        }
        BandAlertTracker tracker = new BandAlertTracker(Band.K, new FrequencyBandAlerts());
        tracker.updateFromReport(scanner);
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.quad_screen, null);
        QuadBandView view = root.findViewById(R.id.quad_k_view);
        for (Direction direction : new Direction[] {Direction.Front, Direction.Side, Direction.Rear}) {
            view.updateState(direction, tracker.stateFor(direction));
        }
        // A view inflated without a parent has zero size until it is measured and laid out, and
        // createBitmap rejects a zero width. The root is therefore sized 400 by 400 first.
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 400, 400);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void theBandsViewLightsOnlyForAnAlertOfItsBand() {
        Bitmap none = drawKViewFor(null, 0);
        assertTrue(none.sameAs(drawKViewFor(Band.Ka, 34700)));
        assertFalse(none.sameAs(drawKViewFor(Band.K, 24150)));
    }
}
