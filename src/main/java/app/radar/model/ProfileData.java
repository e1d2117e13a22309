/*
 * Plain holder whose fields callers set directly; only data has a loader, which keeps its own
 * copy.
 */
package app.radar.model;

import java.util.List;

/**
 * Data read back from the detector rather than edited in the app: the sweep data
 * (profileId = highest sweep index, the sweep sections and the sweep definitions) that
 * V1Controller.applySettings loads, and the passive profile bytes; count is the number of SAVVY
 * units the detector's SAVVY status reports (DeviceManager sets it; count > 0: a SAVVY is connected).
 */
public class ProfileData {
    public int profileId;
    public List<FrequencyStep> sweepBands;
    public List<SweepDefinition> sweepDefinitions;
    public byte[] data = new byte[0];
    public int count;

    public ProfileData() {
    }

    public ProfileData(byte[] data) {
        load(data);
    }

    public void load(byte[] bytes) {
        // Copies the input, so later edits to the caller's array don't reach data; null becomes an
        // empty array.
        data = bytes == null ? new byte[0] : bytes.clone();
    }

    public void update(ProfileData other) {
        // Copies only the raw bytes; profileId, the sweep lists and count keep their values.
        load(other.data);
    }
}
