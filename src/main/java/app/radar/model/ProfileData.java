package app.radar.model;

import java.util.List;

/**
 * Data read back from the detector rather than edited in the app: the sweep data
 * (profileId = highest sweep index, the sweep sections and the sweep definitions) that
 * V1Controller.applySettings loads, and the passive profile bytes whose count DeviceManager
 * checks (count > 0: data from a physical device is present).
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
        data = bytes == null ? new byte[0] : bytes.clone();
        count = data.length;
    }

    public void update(ProfileData other) {
        load(other.data);
    }
}
