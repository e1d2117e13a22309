/*
 * Feeds DeviceScanner lists of alert records built from a band mask, a frequency and a flag byte.
 * It checks which alert becomes the top one, how many bands are counted, that getAlerts hands out
 * copies, and that entries persist across updates.
 */
package app.alerts3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.io.V1Controller;
import app.radar.model.ActiveAlert;
import app.radar.model.Band;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DeviceScannerTest {

    /** Band mask, frequency in MHz and the priority/latest flag byte of one alert record. */
    static ActiveAlert alert(int bandMask, int mhz, int flags) {
        // The frequency is stored high byte first: 24150 (0x5E56) gives 0x5E, 0x56.
        return new ActiveAlert(new byte[]{0x12, (byte) (mhz >> 8), (byte) mhz, 5, 0, (byte) (0x20 | bandMask), (byte) flags});
    }

    @Test
    public void topAlertIsTheLatestAndTheListIsACopy() {
        DeviceScanner scanner = new DeviceScanner(true, new V1Controller());
        // Only the second alert carries the 0xC0 flags, and it becomes the top alert even though
        // it is listed last.
        scanner.update(Arrays.asList(alert(0x02, 34700, 0), alert(0x04, 24150, 0xC0)));

        assertEquals(24150, scanner.getTopAlert().getFrequency());
        assertEquals(2, scanner.getBandCount());
        assertTrue(scanner.isTracking());

        List<AlertSource> copy = scanner.getAlerts();
        assertEquals(Band.K, copy.get(0).getBand());
        // Clearing the copy's element leaves the scanner's own K entry, still at index 1 in input
        // order, unchanged.
        copy.get(0).clear();
        assertEquals(Band.K, scanner.getAlert(1).getBand());

        // With recycling, an alert no longer reported stays as an inactive entry.
        scanner.update(Collections.singletonList(alert(0x02, 34700, 0)));
        assertNull(scanner.getTopAlert());
        assertEquals(2, scanner.size());
        assertTrue(scanner.getAlert(0).isActive() && !scanner.getAlert(1).isActive());
    }

    @Test(timeout = 10000)
    public void moreThanFifteenActiveAlertsAreAllKept() {
        DeviceScanner scanner = new DeviceScanner(true, new V1Controller());
        List<ActiveAlert> alerts = new ArrayList<>();
        // Sixteen Ka alerts at 34000, 34010 and so on up to 34150 MHz, all different. The timeout
        // fails the run instead of letting it hang.
        for (int i = 0; i < 16; i++) {
            alerts.add(alert(0x02, 34000 + 10 * i, 0));
        }
        scanner.update(alerts);
        assertEquals(16, scanner.size());
    }
}
