/*
 * Keeps two per-band notification choices, notify on alert and notify only in box, keyed by band
 * name, plus a background-mode flag and a laser-notification flag. Values come from defaults, from
 * a named preferences file through readPreferences, from another instance or from a Parcel. save
 * and writePreferences write them back under the same keys. The band getters and setters accept
 * only names already in the maps, checked by requireKnownBand, so the set of bands is fixed once
 * an instance is built.
 */
package app.alerts3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import app.radar.model.Band;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class AlertSettings implements Parcelable {

    /**
     * notifyOnLaserAlert is not assigned here and keeps Java's default of false. The per-band
     * defaults, with only Ka on, match the fallbacks the preferences constructor passes to
     * getBoolean.
     */
    public AlertSettings() {
        // Set default values for settings:
        backgroundModeOn = false;

        alertByBand = new HashMap<>();
        alertByBand.put(Band.X.toString(), Boolean.FALSE);
        alertByBand.put(Band.Ku.toString(), Boolean.FALSE);
        alertByBand.put(Band.K.toString(), Boolean.FALSE);
        alertByBand.put(Band.Ka.toString(), Boolean.TRUE);

        inBoxByBand = new HashMap<>();
        inBoxByBand.put(Band.X.toString(), Boolean.FALSE);
        inBoxByBand.put(Band.Ku.toString(), Boolean.FALSE);
        inBoxByBand.put(Band.K.toString(), Boolean.FALSE);
        inBoxByBand.put(Band.Ka.toString(), Boolean.TRUE);
    }

    /**
     * Map entries are keyed by Band.toString(), while the stored preference keys are fixed
     * literals. A key absent from the file falls back to the listed default, which is true for Ka
     * and false for the rest.
     */
    public AlertSettings(final SharedPreferences prefs) {
        backgroundModeOn = prefs.getBoolean("BackgroundModeOn", false);
        notifyOnLaserAlert = prefs.getBoolean("NotifyOnLaserAlert", false);

        alertByBand = new HashMap<>();
        alertByBand.put(Band.K.toString(), prefs.getBoolean("K_NotifyOnAlert", false));
        alertByBand.put(Band.Ka.toString(), prefs.getBoolean("Ka_NotifyOnAlert", true));
        alertByBand.put(Band.Ku.toString(), prefs.getBoolean("Ku_NotifyOnAlert", false));
        alertByBand.put(Band.X.toString(), prefs.getBoolean("X_NotifyOnAlert", false));

        inBoxByBand = new HashMap<>();
        inBoxByBand.put(Band.K.toString(), prefs.getBoolean("K_NotifyOnlyInBox", false));
        inBoxByBand.put(Band.Ka.toString(), prefs.getBoolean("Ka_NotifyOnlyInBox", true));
        inBoxByBand.put(Band.Ku.toString(), prefs.getBoolean("Ku_NotifyOnlyInBox", false));
        inBoxByBand.put(Band.X.toString(), prefs.getBoolean("X_NotifyOnlyInBox", false));
    }

    /**
     * Builds fresh maps and copies the entries, so later setAlertByBand or setInBoxByBand calls on
     * one instance do not change the other.
     */
    public AlertSettings(AlertSettings copy) {
        backgroundModeOn = copy.backgroundModeOn;
        notifyOnLaserAlert = copy.notifyOnLaserAlert;

        alertByBand = new HashMap<>();
        inBoxByBand = new HashMap<>();

        alertByBand.putAll(copy.alertByBand);
        inBoxByBand.putAll(copy.inBoxByBand);
    }

    public static void writePreferences(final Context context, final AlertSettings settings) {
        // Write:
        final SharedPreferences preferences = context.getSharedPreferences("ValentinePreferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("BackgroundModeOn", settings.getBackgroundModeOn());
        editor.putBoolean("NotifyOnLaserAlert", settings.getNotifyOnLaserAlert());

        // getAlertByBand throws IllegalArgumentException if settings lacks a band, for example one
        // unparcelled without all four bands. Because that happens before apply, nothing is
        // written.
        editor.putBoolean("X_NotifyOnAlert", settings.getAlertByBand(Band.X.toString()));
        editor.putBoolean("Ku_NotifyOnAlert", settings.getAlertByBand(Band.Ku.toString()));
        editor.putBoolean("K_NotifyOnAlert", settings.getAlertByBand(Band.K.toString()));
        editor.putBoolean("Ka_NotifyOnAlert", settings.getAlertByBand(Band.Ka.toString()));

        editor.putBoolean("X_NotifyOnlyInBox", settings.getInBoxByBand(Band.X.toString()));
        editor.putBoolean("Ku_NotifyOnlyInBox", settings.getInBoxByBand(Band.Ku.toString()));
        editor.putBoolean("K_NotifyOnlyInBox", settings.getInBoxByBand(Band.K.toString()));
        editor.putBoolean("Ka_NotifyOnlyInBox", settings.getInBoxByBand(Band.Ka.toString()));

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a readPreferences call right after sees the new values.
        editor.apply();
    }

    public static AlertSettings readPreferences(final Context context) {
        // Read
        SharedPreferences prefs = context.getSharedPreferences("ValentinePreferences", Context.MODE_PRIVATE);

        return new AlertSettings(prefs);
    }

    public boolean getAlertByBand(String bandName) {
        // Validate:
        requireKnownBand(alertByBand, bandName);

        // The check above guarantees the key exists before the stored Boolean is unboxed.
        return alertByBand.get(bandName);
    }

    public boolean getNotifyOnLaserAlert() {
        return notifyOnLaserAlert;
    }

    public boolean getInBoxByBand(String bandName) {
        // Validate:
        requireKnownBand(inBoxByBand, bandName);

        return inBoxByBand.get(bandName);
    }

    public boolean getBackgroundModeOn() {
        return backgroundModeOn;
    }

    @Override

    public boolean equals(Object O) {
        if (this == O) {
            return true;
        }

        if (O == null || getClass() != O.getClass()) {
            return false;
        }

        AlertSettings that = (AlertSettings) O;

        if (backgroundModeOn != that.backgroundModeOn) {
            return false;
        }

        if (notifyOnLaserAlert != that.notifyOnLaserAlert) {
            return false;
        }

        // Maps compare by entries, so two instances with the same band values are equal however
        // they were built.
        if (!Objects.equals(alertByBand, that.alertByBand)) {
            return false;
        }

        if (!Objects.equals(inBoxByBand, that.inBoxByBand)) {
            return false;
        }

        return true;
    }

    public void save(Context context) {
        writePreferences(context, this);
    }

    public void setBackgroundModeOn(boolean backgroundModeOn) {
        this.backgroundModeOn = backgroundModeOn;
    }

    public void setAlertByBand(String bandName, boolean alertByBand) {
        // Validate:
        requireKnownBand(this.alertByBand, bandName);

        // Because of the check, put only replaces an existing value and never adds a band. An
        // unknown name throws IllegalArgumentException.
        this.alertByBand.put(bandName, alertByBand);
    }

    public void setNotifyOnLaserAlert(boolean notifyOnLaserAlert) {
        this.notifyOnLaserAlert = notifyOnLaserAlert;
    }

    public void setInBoxByBand(String bandName, boolean inBoxByBand) {
        // Validate:
        requireKnownBand(this.inBoxByBand, bandName);

        this.inBoxByBand.put(bandName, inBoxByBand);
    }

    /**
     * Reads back what writeToParcel wrote. First comes a count and name/byte pairs for
     * alertByBand, then the same for inBoxByBand, then backgroundModeOn and notifyOnLaserAlert.
     * Any change on one side must be mirrored on the other. The maps take whatever band names the
     * Parcel carries.
     */
    public AlertSettings(final Parcel in) {
        int size;
        String bandName;
        boolean alert;

        alertByBand = new HashMap<>();

        size = in.readInt();

        for (int i = 0; i < size; i++)
        {
            bandName = in.readString();
            alert = in.readByte() != 0;

            alertByBand.put(bandName, alert);
        }

        inBoxByBand = new HashMap<>();

        size = in.readInt();

        for (int i = 0; i < size; i++)
        {
            bandName = in.readString();
            alert = in.readByte() != 0;

            inBoxByBand.put(bandName, alert);
        }

        backgroundModeOn = in.readByte() != 0;
        notifyOnLaserAlert = in.readByte() != 0;
    }

    public static final Creator<AlertSettings> CREATOR = new Creator<AlertSettings>() {
        @Override
        public AlertSettings createFromParcel(Parcel source) {
            return new AlertSettings(source);
        }

        @Override
        public AlertSettings[] newArray(int size) {
            return new AlertSettings[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int size;

        size = alertByBand.size();

        dest.writeInt(size);

        // Entries go out in HashMap iteration order, which is unspecified. The reader rebuilds the
        // map by key, so the order does not matter.
        for (Map.Entry<String, Boolean> entry : alertByBand.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeByte(entry.getValue() ? (byte)1 : 0);
        }

        size = inBoxByBand.size();

        dest.writeInt(size);

        for (Map.Entry<String, Boolean> entry : inBoxByBand.entrySet())
        {
            dest.writeString(entry.getKey());
            dest.writeByte(entry.getValue() ? (byte)1 : 0);
        }

        dest.writeByte(backgroundModeOn ? (byte)1: 0);
        dest.writeByte(notifyOnLaserAlert ? (byte)1 : 0);
    }

    /**
     * Shared check for the band getters and setters. It throws IllegalArgumentException naming the
     * band when the map has no such key, for example "Unknown frequency band: Y".
     */
    public final void requireKnownBand(HashMap map, String bandName) {
        if (!map.containsKey(bandName)) {
            throw new IllegalArgumentException(String.format("Unknown frequency band: %s", bandName));
        }
    }

    public boolean backgroundModeOn;
    public boolean notifyOnLaserAlert;
    public HashMap<String, Boolean> alertByBand;
    public HashMap<String, Boolean> inBoxByBand;
}
