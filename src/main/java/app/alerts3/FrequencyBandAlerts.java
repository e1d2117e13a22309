/*
 * Maps each radar band to an ordered list of AlertProfile entries. For a band and frequency, it
 * reports whether an enabled profile covers that frequency and whether that profile is primary.
 * Lists are built per band from V1Controller.getBandRanges through setBandAlerts or
 * applyAllActive. They are copied deeply by clone and copyFrom, and carried across Parcels as band
 * ordinals followed by typed lists. getAlerts returns the stored list itself, so changes made to
 * it show up here.
 */
package app.alerts3;

import app.band.IntRange;
import app.io.V1Controller;
import app.radar.model.Band;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FrequencyBandAlerts implements Parcelable {

    public FrequencyBandAlerts() {
        // Passes null, which makes copyFrom leave the new map empty.
        this((FrequencyBandAlerts) null);
    }

    public FrequencyBandAlerts(FrequencyBandAlerts orig) {
        // The max size is the total number of bands, not the number of frequency intervals:
        alertsByBand = new HashMap<>(4);

        copyFrom(orig);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * With isAllActive true, every band's profiles are rebuilt with enabled false; with false,
     * they are rebuilt with enabled true. Active, muted and locked are false in both branches. The
     * existing lists are replaced, not edited.
     */
    public static void applyAllActive(FrequencyBandAlerts alerts, boolean isAllActive) {
        if (isAllActive) {
            setBandAlerts(alerts, Band.X, false, false, false, false);
            setBandAlerts(alerts, Band.Ku, false, false, false, false);
            setBandAlerts(alerts, Band.K, false, false, false, false);
            setBandAlerts(alerts, Band.Ka, false, false, false, false);
        } else {
            setBandAlerts(alerts, Band.X, false, false, false, true);
            setBandAlerts(alerts, Band.Ku, false, false, false, true);
            setBandAlerts(alerts, Band.K, false, false, false, true);
            setBandAlerts(alerts, Band.Ka, false, false, false, true);
        }
    }

    /**
     * Builds one AlertProfile per range returned for the band, in that order, and replaces
     * whatever list the band had. Each profile gets primary true from the five-flag constructor
     * and holds the returned IntRange object, not a copy.
     */
    public static void setBandAlerts(FrequencyBandAlerts alerts, Band band, boolean active, boolean muted, boolean locked, boolean enabled) {
        final List<IntRange> sweeps = V1Controller.getBandRanges(band);
        final List<AlertProfile> bandAlerts = new ArrayList<>(sweeps.size());
        for (int i = 0; i < sweeps.size(); ++i) {
            bandAlerts.add(new AlertProfile(sweeps.get(i), active, muted, locked, enabled));
        }
        alerts.setAlerts(band, bandAlerts);
    }

    public void clear() {
        alertsByBand.clear();
    }

    @Override
    public FrequencyBandAlerts clone() {
        final FrequencyBandAlerts result = new FrequencyBandAlerts();
        for (Map.Entry<Band, List<AlertProfile>> entry : alertsByBand.entrySet()) {
            final Band key = entry.getKey();
            final List<AlertProfile> value = entry.getValue();
            final List<AlertProfile> resultValue = new ArrayList<>(value.size());
            for (AlertProfile alertProfile : value) {
                resultValue.add(alertProfile.clone());
            }
            result.alertsByBand.put(key, resultValue);
        }
        return result;
    }

    /**
     * The array is sized to the map and filled in Band.values() order, so bands come out in
     * declaration order whatever order they were added in.
     */
    public Band[] getBands() {
        final Band[] result = new Band[alertsByBand.size()];
        int i = 0;
        for (Band band : Band.values()) {
            if (alertsByBand.containsKey(band)) {
                result[i++] = band;
            }
        }
        return result;
    }

    /**
     * Scans the band's list in order and skips disabled profiles. The first enabled profile whose
     * range contains the frequency decides the result. A band with no list yields 0.
     */
    public int getAlertType(Band band, int frequencyMhz) {
        final List<AlertProfile> alerts = getAlerts(band);
        if (null != alerts) {
            for (int i = 0, size = alerts.size(); i < size; ++i) {
                final AlertProfile alert = alerts.get(i);
                if (alert.enabled && alert.frequencyRange.contains(frequencyMhz)) {
                    // 1 for a primary alert, 2 for a secondary one
                    return alert.primary
                           ? 1
                           : 2;
                }
            }
        }
        // No enabled alert covers the frequency
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final FrequencyBandAlerts that = (FrequencyBandAlerts) o;

        return alertsByBand.equals(that.alertsByBand);
    }

    public List<AlertProfile> getAlerts(Band band) {
        return alertsByBand.get(band);
    }

    public boolean hasAlerts(Band band) {
        return alertsByBand.get(band) != null;
    }

    public void setAlerts(Band band, List<AlertProfile> alerts) {
        alertsByBand.put(band, alerts);
    }

    /**
     * The map is cleared before copying, so passing this object itself leaves it empty, as null
     * does. Each profile is cloned, so the two objects share no lists or profiles.
     */
    public void copyFrom(FrequencyBandAlerts orig) {
        alertsByBand.clear();
        if (null != orig) {
            for (Map.Entry<Band, List<AlertProfile>> entry : orig.alertsByBand.entrySet()) {
                final Band key = entry.getKey();
                final List<AlertProfile> value = entry.getValue();
                final List<AlertProfile> alertsCopy = new ArrayList<>(value.size());
                for (AlertProfile alertProfile : value) {
                    alertsCopy.add(alertProfile.clone());
                }
                alertsByBand.put(key, alertsCopy);
            }
        }
    }

    public void setAllActive(boolean isAllActive) {
        applyAllActive(this, isAllActive);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the band count, then for each band its ordinal and its profiles via
        // writeTypedList. The Parcel constructor reads in the same order.
        dest.writeInt(alertsByBand.size());
        for (Map.Entry<Band, List<AlertProfile>> entry : alertsByBand.entrySet()) {
            dest.writeInt(entry.getKey().ordinal());
            dest.writeTypedList(entry.getValue());
        }
    }

    public static final Creator<FrequencyBandAlerts> CREATOR = new Creator<FrequencyBandAlerts>() {
        @Override
        public FrequencyBandAlerts createFromParcel(Parcel source) {
            return new FrequencyBandAlerts(source);
        }

        @Override
        public FrequencyBandAlerts[] newArray(int size) {
            return new FrequencyBandAlerts[size];
        }
    };

    public FrequencyBandAlerts(Parcel source) {
        alertsByBand = new HashMap<>();
        final int size = source.readInt();
        final Band[] values = Band.values();
        for (int i = 0; i < size; ++i) {
            // Maps the ordinal back through Band.values(), so the Band enum order must be the same
            // on both sides. An ordinal outside the array throws ArrayIndexOutOfBoundsException.
            final Band band = values[source.readInt()];
            final List<AlertProfile> alerts = new ArrayList<>();
            source.readTypedList(alerts, AlertProfile.CREATOR);
            alertsByBand.put(band, alerts);
        }
    }

    public HashMap<Band, List<AlertProfile>> alertsByBand;
}
