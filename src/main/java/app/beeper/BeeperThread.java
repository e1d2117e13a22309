/*
 * Builds one short tone in a static AudioTrack. Once the looper is ready, beep reposts itself
 * every 400 ms on this thread's handler and replays the tone whenever the masked state is nonzero.
 * Volume, quiet factor and state are set by callers from outside, and each tick reads them afresh.
 * quit ends the loop, after which run releases the track.
 */
package app.beeper;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;

import app.alerts3.AudioSettings;

/**
 * Plays the alert beep on its own thread. While the alert state has a bit that the mask lets
 * through, a short tone repeats; bit 0 marks a muted alert, which sounds at the volume times the
 * quiet factor.
 */
public class BeeperThread extends HandlerThread {
    private static final int SAMPLE_RATE = 22050;
    private static final long BEEP_PERIOD_MS = 400;

    private final AudioTrack track;
    private Handler handler;
    private float volume;
    private float quietFactor;
    private int state;

    public BeeperThread(Context context, AudioSettings settings) {
        super("BeeperThread");
        volume = settings.getMainAudioVolume();
        quietFactor = settings.getMutedAudioVolume();
        // SAMPLE_RATE / 8 samples of 2 bytes each gives 2756 samples and 5512 bytes, about 125 ms
        // of an 880 Hz sine at half full scale.
        byte[] tone = new byte[SAMPLE_RATE / 8 * 2];
        for (int i = 0; i < tone.length / 2; i++) {
            short sample = (short) (Math.sin(2 * Math.PI * 880 * i / SAMPLE_RATE) * Short.MAX_VALUE / 2);
            tone[2 * i] = (byte) sample; // 16-bit samples, little-endian
            tone[2 * i + 1] = (byte) (sample >> 8);
        }
        track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(SAMPLE_RATE)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(tone.length)
                .build();
        track.write(tone, 0, tone.length);
    }

    @Override
    protected void onLooperPrepared() {
        handler = new Handler(getLooper());
        // The first tick starts the self-repeating loop; handler exists only from this point on.
        handler.post(this::beep);
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setQuietFactor(float quietFactor) {
        this.quietFactor = quietFactor;
    }

    public void onStateChanged(int state, int mask) {
        // Bits that the mask clears are dropped; for example, state 3 with mask 2 keeps 2, a
        // full-volume beep.
        this.state = state & mask;
    }

    private void beep() {
        if (state != 0) {
            // For example, volume 0.8 and quiet factor 0.25 give 0.2 for a muted alert.
            track.setVolume((state & 1) != 0 ? volume * quietFactor : volume);
            // stop and reloadStaticData rewind the static buffer, so play starts the tone from its
            // first sample.
            track.stop();
            track.reloadStaticData();
            track.play();
        }
        // Reposted even when silent, so a state change is heard within one period.
        handler.postDelayed(this::beep, BEEP_PERIOD_MS);
    }

    /** The tone is released on this thread once quit() has ended its loop. */
    @Override
    public void run() {
        super.run();
        track.release();
    }
}
