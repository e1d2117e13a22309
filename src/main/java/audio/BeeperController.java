package audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import app.alerts3.AudioSettings;
import app.alerts3.DeviceScanner;
import app.status.DeviceStatus;

/**
 * Sounds the detector's alerts on the phone for the home screen: a short beep for each alert-list
 * update that holds alerts, at the main volume, or at the muted volume while the detector is muted.
 */
public class BeeperController {
    public final AudioSettings settings;
    public ToneGenerator tone;
    public int toneVolume = -1;
    public boolean muted;

    public BeeperController(AudioSettings settings) {
        this.settings = settings;
    }

    public static BeeperController create(Context context, AudioSettings settings) {
        return new BeeperController(settings);
    }

    public void start(Context context, AudioSettings settings) {
        muted = false;
    }

    public void stop() {
        if (tone != null) {
            tone.stopTone();
        }
    }

    public void release() {
        if (tone != null) {
            tone.release();
            tone = null;
        }
    }

    public void onDeviceStatus(DeviceStatus status) {
        muted = status.isMuted();
    }

    public void onScanResults(DeviceScanner scanner) {
        if (scanner.isEmpty()) {
            return;
        }
        int volume = Math.round(100 * (muted ? settings.getMutedAudioVolume() : settings.getMainAudioVolume()));
        if (volume <= 0) {
            return;
        }
        // A ToneGenerator keeps the volume it was made with, so a new one is made when it changes.
        if (tone == null || volume != toneVolume) {
            release();
            tone = new ToneGenerator(AudioManager.STREAM_MUSIC, Math.min(volume, ToneGenerator.MAX_VOLUME));
            toneVolume = volume;
        }
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, 100);
    }
}
