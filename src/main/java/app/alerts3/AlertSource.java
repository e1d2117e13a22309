/*
 * Wraps an ActiveAlert with display state: whether it is currently reported, dismissed or pinned,
 * and when it was last seen. The scanner creates and refreshes these on each update. The stored
 * timestamp drives both the fade in getAlpha and the scanner's 10-second expiry, so refresh must
 * be called whenever the same alert is reported again.
 */
package app.alerts3;

import app.radar.model.ActiveAlert;
import app.radar.model.Band;

public class AlertSource
    extends ActiveAlert {
    public boolean active;
    public boolean dismissed = false;
    public boolean pinned = false;
    public long timestamp;

    /**
     * Passes a null byte array to the parent constructor. Active stays false and timestamp stays 0
     * until assign, copyFieldsFrom or refresh fills them.
     */
    public AlertSource() {
        super((byte[]) null);
    }

    /**
     * Wrapping a fresh report marks it active and stamps it with the current time.
     */
    public AlertSource(ActiveAlert source) {
        super(source);
        this.active = true;
        this.timestamp = System.currentTimeMillis();
    }

    public AlertSource(AlertSource source) {
        super(source);
        active = source.active;
        dismissed = source.dismissed;
        pinned = source.pinned;
        timestamp = source.timestamp;
    }

    public void assign(AlertSource source) {
        copyFieldsFrom(source);
        active = source.active;
        timestamp = source.timestamp;
        this.active = source.active;
        this.dismissed = source.dismissed;
        this.pinned = source.pinned;
        this.timestamp = source.timestamp;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AlertSource)) {
            return false;
        }
        // Because this delegates to sameAs, two entries with the same band and frequency are equal
        // even when their flags or timestamps differ.
        return sameAs((AlertSource) obj);
    }

    @Override
    public void reset() {
        super.reset();
        this.active = false;
        // -1 marks an entry as never seen, so getAlpha on a reset, inactive entry computes a huge
        // elapsed time and returns 0.
        this.timestamp = -1L;
        this.dismissed = false;
        this.pinned = false;
    }

    /**
     * True only for an active entry that has not been dismissed; an inactive entry always gives
     * false.
     */
    public boolean isFading() {
        if (isActive()) {
            return !dismissed;
        }
        return false;
    }

    public void copyFieldsFrom(AlertSource source) {
        super.copyFrom(source);
        active = source.active;
        dismissed = source.dismissed;
        pinned = source.pinned;
        timestamp = source.timestamp;
    }

    // Fully opaque while active, then fades out over 10 seconds
    public int getAlpha() {
        if (isActive()) {
            return 255;
        }
        long elapsedTime = System.currentTimeMillis() - timestamp;

        // Example: 4000 ms after the last update, (1 - 0.4) * 255 = 153. At 10000 ms or more the
        // value clamps to 0, and a timestamp in the future clamps to 255.
        return Math.max(Math.min(255, (int) ((1.0F - (float) elapsedTime / 10000.0F) * 255.0F)), 0);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isActive() {
        return active;
    }

    public boolean sameAs(ActiveAlert source) {
        Band thisBand = getBand();

        // An Invalid band never matches, even against another Invalid alert, so such alerts are
        // never merged.
        return thisBand == source.getBand() && thisBand != Band.Invalid && getFrequency() == source.getFrequency();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    /**
     * Unlike the copy constructor, this leaves dismissed and pinned as they were, so a dismissal
     * survives later reports of the same alert.
     */
    public void refresh(ActiveAlert source) {
        copyFrom(source);
        this.active = true;
        this.timestamp = System.currentTimeMillis();
    }
}
