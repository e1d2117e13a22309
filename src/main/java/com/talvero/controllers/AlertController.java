package com.talvero.controllers;

import app.alerts3.AlertProfile;
import app.alerts3.AlertSource;
import app.alerts3.EsavvySettings;
import app.alerts3.FrequencyBandAlerts;
import app.band.IntRange;
import app.callbacks.Connection;
import app.io.V1Controller;
import app.radar.model.ActiveAlert;
import app.radar.model.Band;

import java.util.List;

/**
 * Turns radar alerts into mute or unmute requests for the device, using speed rules first and
 * per-band custom boxes otherwise.
 */
public class AlertController
{
    public long lastNotifyTime;
    public FrequencyBandAlerts bandEntries;
    public EsavvySettings config;
    public DeviceManager settings;
    public IntRange highBand;
    public IntRange midBand;
    public IntRange lowBand;
    public float lastSpeed;

    /**
     * A null settings object is replaced by a default one. The band alerts are wrapped in a new
     * FrequencyBandAlerts built from the given one.
     */
    public AlertController(EsavvySettings smarts, DeviceManager profile, FrequencyBandAlerts radio)
    {
        lastNotifyTime = 0L;
        settings = profile;
        config = (smarts == null) ? new EsavvySettings() : smarts;
        bandEntries = new FrequencyBandAlerts(radio);
        lastSpeed = 0F;
    }

    /**
     * Unmutes or mutes the device for the given alert depending on the custom boxes of its band.
     *
     * @param connection The connection through which the device is notified.
     * @param alert The alert whose band and frequency select the box.
     * @param state If false, checks whether the alert should be unmuted; otherwise whether it should be muted.
     * @return true if a box rule applied to the alert.
     */
    public final boolean handleAlertInfo(final Connection connection, final ActiveAlert alert, final boolean state)
    {
        if (alert == null)
        {
            return false;
        }
        final Band band = alert.getBand();
        final int frequency = alert.getFrequency();
        // To unmute, state=false and shouldNotifyBand=true.
        if (!state && shouldNotifyBand(band, frequency))
        {
            notifyDevice(connection, true);
            return true;
        }
        // To mute, state=true and shouldMuteBand=true
        if (state && shouldMuteBand(band, frequency))
        {
            notifyDevice(connection, false);
            return true;
        }
        return false;
    }

    /**
     * Applies the speed rules of the configuration to an alert on the given band.
     *
     * @param connection The connection through which the device is notified.
     * @param curr The current speed of the vehicle to which the device is attached.
     * @param band The band of the alert; only bands enabled in the configuration are handled.
     * @param cross If true, the device may be muted when the speed rises to the threshold;
     *              if false, it is unmuted below the threshold.
     * @return true if the speed rules handled the alert.
     */
    public final boolean handleSpeedAlert(final Connection connection, final float curr, final Band band, final boolean cross)
    {
        // Enabled bands are unmuted below the speed threshold and may be muted
        // again once the speed rises to the threshold.
        if (config.unmuting && lastSpeed < config.speedThreshold && config.speedThreshold <= curr)
        {
            // Once the speed crosses the threshold, an enabled band counts as handled even when
            // cross is false. The box rules are then skipped for it.
            if (isBandNotifiable(band))
            {
                if (cross)
                {
                    notifyDevice(connection, false);
                }
                return true;
            }
        }
        else if (curr < config.speedThreshold && isBandNotifiable(band))
        {
            if (!cross)
            {
                notifyDevice(connection, true);
            }
            return true;
        }
        return false;
    }

    /**
     * True only for an enabled, locked profile whose frequency falls outside its range. A disabled
     * profile never triggers an unmute.
     */
    public final boolean isUnmuteOutsideBox(final AlertProfile save, final int freq)
    {
        if (!save.enabled)
        {
            return false;
        }
        if (save.locked)
        {
            return !save.frequencyRange.contains(freq);
        }
        return false;
    }

    /**
     * True only for an enabled, muted profile whose frequency falls inside its range.
     */
    public final boolean isMuteInsideBox(final AlertProfile save, final int freq)
    {
        if (!save.enabled)
        {
            return false;
        }
        if (save.muted)
        {
            return save.frequencyRange.contains(freq);
        }
        return false;
    }

    /**
     * Speed rules run first. The box rules act only when the speed rules returned false. A speed
     * of -1 means no speed is known, so the speed rules are skipped.
     */
    public void onAlertUpdate(final Connection connection, final float speed, final AlertSource range, final boolean laser, final boolean active)
    {
        // Do nothing if we don't have a valid band.
        final Band band =
                laser ? Band.Laser : (range != null ? range.getBand() : Band.Invalid);
        // Laser takes precedence over range. A null range with laser false gives an invalid band,
        // and the update is dropped.
        if (band == Band.Invalid)
        {
            return;
        }
        boolean decision = false;
        if (config.enabled && speed != -1F)
        {
            decision = handleSpeedAlert(connection, speed, band, active);
        }
        // lastSpeed is also set unconditionally below, so the next call can spot a rising crossing
        // of the threshold.
        if (decision)
        {
            // speed info took precedence.
            lastSpeed = speed;
        }
        else
        {
            // Speed rules did not apply, fall back to the box rules.
            handleAlertInfo(connection, range, active);
        }
        lastSpeed = speed;
    }

    /**
     * Any band outside X, Ku, Ka, K and Laser is never notifiable.
     */
    public final boolean isBandNotifiable(final Band band)
    {
        switch (band)
        {
            case X:
                return config.xBand;
            case Ku:
                return config.kuBand;
            case Ka:
                return config.kaBand;
            case K:
                return config.kBand;
            case Laser:
                return config.laser;
        }
        return false;
    }

    public final void notifyDevice(final Connection connection, final boolean unmuted)
    {
        // Unmute, at most once every two seconds.
        if (unmuted)
        {
            // Repeated unmutes within 2000 ms are dropped. Mutes are not throttled and do not
            // reset the timer.
            if (System.currentTimeMillis() - lastNotifyTime >= 2000L)
            {
                connection.setAlertState(true, null);
                lastNotifyTime = System.currentTimeMillis();
            }
        }
        // Mute only while the device manager reports idle.
        else if (settings.isIdle())
        {
            connection.setAlertState(false, null);
        }
    }

    /**
     * Copies the band alerts in and caches the three Ka sweep ranges. shouldNotifyBand and
     * shouldMuteBand read lowBand, midBand and highBand, so this must run before them.
     */
    public void loadSettings(final FrequencyBandAlerts radio)
    {
        bandEntries.copyFrom(radio);
        final V1Controller radar = V1Controller.getInstance();
        highBand = radar.getSweepRangeForBand(app.band.Band.Ka_Hi);
        midBand = radar.getSweepRangeForBand(app.band.Band.Ka_Mid);
        lowBand = radar.getSweepRangeForBand(app.band.Band.Ka_Lo);
    }

    /**
     * For Ka, the entry at index 0, 1 or 2 is picked by which sweep range (low, mid or high)
     * contains the frequency. A Ka list with fewer entries than that index throws. A Ka frequency
     * outside all three ranges returns false. Other bands use only the first entry.
     */
    public final boolean shouldNotifyBand(Band band, int freq)
    {
        List<AlertProfile> bands = null;
        if (Band.Ka == band)
        {
            bands = bandEntries.getAlerts(Band.Ka);
            if (bands == null || bands.isEmpty())
            {
                return false;
            }
            if(lowBand.contains(freq))
            {
                return isUnmuteOutsideBox(bands.get(0), freq);
            }
            else if(midBand.contains(freq))
            {
                return isUnmuteOutsideBox(bands.get(1), freq);
            }
            else if(highBand.contains(freq))
            {
                return isUnmuteOutsideBox(bands.get(2), freq);
            }
        } else {
            bands = bandEntries.getAlerts(band);
            if (bands == null || bands.isEmpty())
            {
                return false;
            }
            return isUnmuteOutsideBox(bands.get(0), freq);
        }
        return false;
    }

    /**
     * Same selection as shouldNotifyBand, but it asks whether the chosen box mutes the frequency.
     */
    public final boolean shouldMuteBand(Band band, int frequency)
    {
        List<AlertProfile> list = null;
        if (Band.Ka == band)
        {
            list = bandEntries.getAlerts(Band.Ka);
            if (list == null || list.isEmpty())
            {
                return false;
            }
            if(lowBand.contains(frequency))
            {
                return isMuteInsideBox(list.get(0), frequency);
            }
            else if(midBand.contains(frequency))
            {
                return isMuteInsideBox(list.get(1), frequency);
            }
            else if(highBand.contains(frequency))
            {
                return isMuteInsideBox(list.get(2), frequency);
            }
        } else {
            list = bandEntries.getAlerts(band);
            if (list == null || list.isEmpty())
            {
                return false;
            }
            return isMuteInsideBox(list.get(0), frequency);
        }
        return false;
    }

    /**
     * Unlike the constructor, a null here is stored as is.
     */
    public void setConfig(final EsavvySettings settings)
    {
        config = settings;
    }
}
