/*
 * Turns status and scan updates into a two-bit beeper state: onDeviceStatus sets muted,
 * onScanResults sets alerting, and each then calls update. start must run once before anything is
 * heard, since BeeperThread only loops after its thread starts; release ends the thread.
 */
package audio;

import android.content.Context;

import app.alerts3.AudioSettings;
import app.alerts3.DeviceScanner;
import app.beeper.BeeperThread;
import app.status.DeviceStatus;

/**
 * Sounds the detector's alerts on the phone for the home screen: its BeeperThread beeps while the
 * alert list holds alerts, quieter while the detector is muted.
 */
public class BeeperController {
    public final BeeperThread beeper;
    public boolean alerting;
    public boolean muted;

    public BeeperController(BeeperThread beeper) {
        this.beeper = beeper;
    }

    public static BeeperController create(Context context, AudioSettings settings) {
        return new BeeperController(new BeeperThread(context, settings));
    }

    public void start(Context context, AudioSettings settings) {
        beeper.setVolume(settings.getMainAudioVolume());
        beeper.setQuietFactor(settings.getMutedAudioVolume());
        // A thread can start only once; a second call throws IllegalThreadStateException.
        beeper.start();
    }

    public void stop() {
        // Silences the beeps but keeps the thread running; release ends it.
        alerting = false;
        update();
    }

    public void release() {
        beeper.quit();
    }

    public void onDeviceStatus(DeviceStatus status) {
        muted = status.isMuted();
        update();
    }

    public void onScanResults(DeviceScanner scanner) {
        alerting = !scanner.isEmpty();
        update();
    }

    /** Bit 1 is an alert, bit 0 a muted one; no alert is silence. */
    private void update() {
        // For example, alerts while muted give 3 (bits 1 and 0), so BeeperThread plays at the
        // quiet volume; mask 3 passes both bits.
        beeper.onStateChanged(alerting ? (muted ? 3 : 2) : 0, 3);
    }
}
