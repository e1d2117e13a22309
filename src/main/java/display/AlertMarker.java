/*
 * A reusable holder of one alert's frequency, blink flag and icon. Callers get one from obtain,
 * fill it with init, and give it back with recycle. The pool keeps up to 32 idle markers, and
 * releasing a marker it already holds throws. init turns the alert's state and strength into an
 * AlertDrawables arrow with fading alpha and bounds, optionally wrapped with a band label.
 */
package display;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.util.Pools;

import app.alerts3.AlertSource;
import app.io.V1Controller;
import app.radar.model.Direction;
import app.ui.ArrowState;

/**
 * One alert drawn on a frequency-range view: its direction arrow at its frequency, filled to its
 * signal strength, with the band name when alerts of several bands show. Markers are pooled;
 * the picture screen recycles them when it clears its lists.
 */
public final class AlertMarker {
    private static final Pools.SynchronizedPool<AlertMarker> POOL = new Pools.SynchronizedPool<>(32);

    public int frequency;
    public boolean blinking;
    public Drawable icon;

    public static AlertMarker obtain() {
        AlertMarker marker = POOL.acquire();
        return marker != null ? marker : new AlertMarker();
    }

    public void recycle() {
        // Drops the icon reference so a pooled marker holds no drawable. Call recycle at most once
        // per obtain.
        icon = null;
        POOL.release(this);
    }

    public void init(AlertSource source, boolean showUnitLetters, Resources resources, Rect arrowBounds, V1Controller settings) {
        frequency = source.getFrequency();
        blinking = source.shouldBlink();
        Direction direction = source.getDirection();
        // Inactive takes precedence over blinking: an inactive alert that should blink still
        // fades.
        ArrowState state = !source.isActive() ? ArrowState.FADING : blinking ? ArrowState.BLINKING : ArrowState.ON;
        // The strength goes through the controller's remapChannel before reaching the drawable,
        // which clamps it to 0..8. Variant 0 gives the default red for ON.
        Drawable arrow = AlertDrawables.createIcon(resources, direction, settings.remapChannel(source.getLevel(direction)), state, 0);
        if (state == ArrowState.FADING) {
            // Only a fading arrow gets the source's alpha; the others stay fully opaque.
            arrow.setAlpha(source.getAlpha());
        }
        arrow.setBounds(arrowBounds);
        icon = showUnitLetters ? new LabeledIcon(arrow, source.getBand().toString()) : arrow;
    }

    /** The arrow with the band's name over its centre. */
    private static final class LabeledIcon extends Drawable {
        private final Drawable arrow;
        private final String label;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        LabeledIcon(Drawable arrow, String label) {
            this.arrow = arrow;
            this.label = label;
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            arrow.setBounds(b);
            arrow.draw(canvas);
            paint.setTextSize(b.height() / 3f);
            // The text is a third of the height, with its baseline a sixth of the height above the
            // bottom; for example, height 60 gives 20 px text, 10 px up.
            canvas.drawText(label, b.exactCenterX(), b.bottom - b.height() / 6f, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            arrow.setAlpha(alpha);
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            arrow.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
