/*
 * Keeps the list of alerts shown across successive reports. Each update takes the latest
 * ActiveAlerts and either rebuilds items from scratch or, in recycling mode, matches them to
 * existing entries so that unreported ones linger as inactive. The expired list holds copies of
 * entries whose frequency was taken over by a nearby report; a copy is dropped when a new entry is
 * created for it. Both lists drop entries whose timestamp is more than 10 seconds old. Matching
 * needs the same band and a frequency that is exact when config.isVersion41OrLater() is true, and
 * within a per-band tolerance otherwise.
 */
package app.alerts3;

import app.io.V1Controller;
import app.radar.model.ActiveAlert;
import app.radar.model.Band;

import java.util.ArrayList;
import java.util.List;

public class DeviceScanner {
    /**
     * Copy of the alert flagged isLatest in the last update, or null if none was flagged.
     */
    public AlertSource latest;
    /**
     * Size of the last update's input, which can differ from items.size() because inactive entries
     * linger.
     */
    public int count;
    public List expired;
    public boolean recycling;
    public V1Controller config;
    public List items;
    public List removedPoints;

    public DeviceScanner(boolean recycling, V1Controller config) {
        this.removedPoints = new ArrayList<>(15);
        this.config = config;
        this.recycling = recycling;
        this.items = new ArrayList<>(10);
        this.expired = new ArrayList<>(5);
    }

    public void clear() {
        this.latest = null;
        this.count = 0;
        this.items.clear();
        this.expired.clear();
    }

    /**
     * Returns the first index in expired that matches source under matches, or -1 when none does.
     */
    public final int indexOfMatch(ActiveAlert source) {
        int count = this.expired.size();

        for (int i = 0; i < count; i++) {
            if (matches(source, (ActiveAlert) this.expired.get(i), this.config)) {
                return i;
            }
        }

        return -1;
    }

    // Allowed frequency difference for two alerts of the same band
    public static int weightOf(Band band) {
        // Example, when isVersion41OrLater is false: two K alerts at 24150 and 24155 match because
        // the difference is 5, but 24150 and 24156 do not. Bands not listed give 0 and so need
        // equal frequencies.
        switch (band) {
            case Ka:
            case Ku:
                return 6;
            case K:
                return 5;
            case X:
                return 2;
            default:
                return 0;
        }
    }

    public AlertSource getAlert(int pos) {
        return (AlertSource) this.items.get(pos);
    }

    public int getTotal() {
        return this.count;
    }

    public List getAlertList() {
        return this.items;
    }

    /**
     * Builds new AlertSource objects in reverse insertion order, so the most recently appended
     * entry comes first.
     */
    public List getAlerts() {
        List result = new ArrayList();

        for (int i = this.items.size() - 1; i >= 0; i--) {
            result.add(new AlertSource((AlertSource) this.items.get(i)));
        }

        return result;
    }

    public AlertSource getTopAlert() {
        return latest;
    }

    public boolean isTracking() {
        return getTotal() > 0;
    }

    public boolean isEmpty() {
        return size() <= 0;
    }

    /** Number of distinct bands among the entries. */
    public int getBandCount() {
        // Band.Invalid entries count as a band of their own here.
        java.util.Set<Band> bands = new java.util.HashSet<>();
        for (int i = 0; i < this.items.size(); i++) {
            bands.add(((AlertSource) this.items.get(i)).getBand());
        }
        return bands.size();
    }

    public void setRecycling(boolean recycling) {
        this.recycling = recycling;
    }

    public int size() {
        return this.items.size();
    }

    public static boolean matches(ActiveAlert source, ActiveAlert target, V1Controller settings) {
        Band band = source.getBand();
        Band targetBand = target.getBand();

        if (band != targetBand) {
            return false;
        }

        // On 4.1 or later the frequencies must be equal; otherwise they may differ by up to
        // weightOf the source's band.
        if (settings.isVersion41OrLater()) {
            return target.getFrequency() == source.getFrequency();
        } else {
            return Math.abs(target.getFrequency() - source.getFrequency()) <= weightOf(source.getBand());
        }
    }

    /**
     * In recycling mode every entry is first marked inactive, and each source then refreshes a
     * matching entry or is appended. Entries not reported this time stay inactive and keep their
     * old timestamp, which starts their fade and expiry.
     */
    public void update(List sources) {
        this.latest = null;
        // A snapshot is taken before clearing, so the non-recycling branch can still look up the
        // previous entries.
        List previous = new ArrayList(this.items);
        if (!this.recycling) {
            this.items.clear();
        } else {
            int itemCount = this.items.size();

            for (int i = 0; i < itemCount; i++) {
                AlertSource entry = (AlertSource) this.items.get(i);
                entry.setActive(false);
            }
        }

        this.count = sources.size();
        int count = sources.size();

        for (int i = 0; i < count; i++) {
            ActiveAlert source = (ActiveAlert) sources.get(i);

            if (source.isLatest()) {
                this.latest = new AlertSource(source);
            }

            if (this.recycling) {
                int entryCount = this.items.size();
                boolean found = false;

                for (int j = 0; j < entryCount; j++) {
                    AlertSource entry = (AlertSource) this.items.get(j);
                    // An exact band-and-frequency match refreshes in place. A tolerance match
                    // first saves a copy of the old entry in expired, once per matching copy,
                    // before the entry takes on the new frequency.
                    if (entry.sameAs(source)) {
                        entry.refresh(source);
                        found = true;
                        break;
                    }
                    if (matches(source, entry, this.config)) {
                        if (indexOfMatch(entry) == -1) {
                            this.expired.add(new AlertSource(entry));
                        }

                        entry.refresh(source);
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    // A newly created entry consumes any expired copy that matches it.
                    int expiredIndex = indexOfMatch(source);
                    if (expiredIndex != -1) {
                        this.expired.remove(expiredIndex);
                    }

                    this.items.add(new AlertSource(source));
                }
            } else {
                // A rebuilt list keeps the notified mark of the same alert in the last one.
                AlertSource entry = new AlertSource(source);
                // indexOf relies on equals, so the lookup is by band and exact frequency rather
                // than by identity.
                int last = previous.indexOf(entry);
                entry.setNotified(last != -1 && ((AlertSource) previous.get(last)).isNotified());
                this.items.add(entry);
            }
        }

        long timestamp = System.currentTimeMillis();

        // Inactive alerts are dropped after 10 seconds or when an active alert matches them
        AlertSource item;
        // Walking backwards keeps removals from shifting indices that are still to be visited.
        for (int i = this.items.size() - 1; i >= 0; i--) {
            item = (AlertSource) this.items.get(i);
            if (!item.isActive()) {
                if (timestamp - item.timestamp > 10000L) {
                    this.items.remove(i);
                } else {
                    for (int j = 0; j < this.items.size(); j++) {
                        if (j != i) {
                            AlertSource target = (AlertSource) this.items.get(j);
                            if (target.isActive()) {
                                // Example, when isVersion41OrLater is false: an inactive Ka entry
                                // at 34700 seen 3 s ago and an active Ka entry at 34705 differ by
                                // 5, which is within 6, so the inactive one is removed.
                                if (matches(item, target, this.config)) {
                                    this.items.remove(i);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Copies in expired keep the timestamp they had when copied, so they expire 10 s after
        // that entry was last refreshed.
        for (int i = this.expired.size() - 1; i >= 0; i--) {
            item = (AlertSource) this.expired.get(i);
            if (timestamp - item.getTimestamp() > 10000L) {
                this.expired.remove(i);
            }
        }

        int itemCount = this.items.size();

        // Keep at most 15 entries by removing the oldest inactive ones; active entries are kept
        while (itemCount > 15) {
            AlertSource oldest = null;
            int oldestIndex = -1;

            for (int i = itemCount - 1; i >= 0; i--) {
                item = (AlertSource) this.items.get(i);
                if (!item.isActive() && (oldest == null || item.timestamp < oldest.timestamp)) {
                    oldest = item;
                    oldestIndex = i;
                }
            }

            // If every remaining entry is active, nothing can be removed, so the loop stops and
            // the list may stay above 15.
            if (oldest != null) {
                this.items.remove(oldestIndex);
            } else {
                break;
            }

            itemCount = this.items.size();
        }
    }
}
