package app.callbacks;

import app.alertdata.RecordListField;
import app.radar.model.FrequencyStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Assembles alert records received in several groups into a complete list.
 */
public class GroupAssembler {
    /**
     * Fifteen slots cover entries whose high nibble is 1 to 15.
     */
    public final FrequencyStep[] slots = new FrequencyStep[15];
    public int currentGroup = -1;
    public int slotCount;

    /**
     * Adds a record containing a subset of frequency steps.
     *
     * @param record record field received from the device
     * @return list of frequency steps when all groups have been collected,
     *         otherwise {@code null}
     */
    public List addGroup(RecordListField record) {
        // The flag count is the expected number of entries and the entry count is how many already
        // arrived; once the count covers the total, the record is complete alone.
        int totalGroups = record.getFlagCount();
        int currentIndex = record.getEntryCount();
        FrequencyStep[] entries = record.getEntries();

        if (totalGroups <= currentIndex) {
            // No grouping needed: return the entries as they are
            List list = new ArrayList(entries.length);
            for (FrequencyStep entry : entries) {
                list.add(entry);
            }
            return list;
        }

        // A new total starts a fresh collection, discarding partial entries from the previous set.
        if (currentGroup != totalGroups) {
            reset();
            currentGroup = totalGroups;
        }

        for (FrequencyStep entry : entries) {
            int slot = entry.getHighNibble() - 1;
            if (slot < 0 || slot >= slots.length) {
                continue;
            }
            slots[slot] = entry;
            // Duplicate entries also increment the count, so completion can fire before every slot
            // is filled.
            ++slotCount;
        }

        if (currentGroup == slotCount) {
            List result = new ArrayList();
            for (FrequencyStep step : slots) {
                if (step != null) {
                    result.add(step);
                }
            }
            reset();
            return result;
        }
        return null;
    }

    public final void reset() {
        Arrays.fill(slots, null);
        slotCount = 0;
        // Zero, not the initial -1, is stored here; both differ from any total that reaches
        // grouping.
        currentGroup = 0;
    }
}
