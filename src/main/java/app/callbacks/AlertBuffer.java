/*
 * Collects alerts that arrive one at a time. Each alert is stored by its index and replaces an
 * older alert with the same index. Once the buffer holds at least the announced count, the alerts
 * with indexes 1 to count are returned in order and the buffer is cleared.
 */
package app.callbacks;

import app.io.DebugLog;
import app.radar.model.ActiveAlert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlertBuffer {

    public List packets;

    public AlertBuffer() {
        packets = new ArrayList(15);
    }

    public List collectAlerts(ActiveAlert alert) {
        int count = alert.getAlertCount();
        if (count == 0) {
            packets.clear();
            return Collections.emptyList();
        }
        int index = alert.getIndex();
        int size = packets.size();
        // Drop any earlier alert with the same index
        for (int i = size - 1; i >= 0; --i) {
            if (((ActiveAlert) packets.get(i)).getIndex() == index) {
                packets.remove(i);
            }
        }
        packets.add(alert);
        // For example, with count 3 and stored indexes 2, 3 and 1, the result is [1, 2, 3]. An
        // entry whose own count differs from the current one is skipped.
        if (packets.size() >= count) {
            List result = new ArrayList(count);
            for (int i = 1; i <= count; ++i) {
                // Find next alert in list
                int size2 = packets.size();
                boolean found = false;
                for (int j = 0; j < size2; ++j) {
                    ActiveAlert a = (ActiveAlert) packets.get(j);
                    if (a.getIndex() == i) {
                        if (a.getAlertCount() == count) {
                            found = true;
                            result.add(a);
                            break;
                        }
                    }
                }
                if (found) {
                    continue;
                }
                DebugLog.logWarning("AlertProc_TAG", "Didn't find alert index = " + i);
                // Returns null without clearing, so the stored alerts stay until the missing index
                // arrives.
                return null;
            }
            packets.clear();
            return result;
        }
        return null;
    }
}
