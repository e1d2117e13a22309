/*
 * Static factories pick a colour from the arrow state and wrap it in an ArrowDrawable with a fill
 * count. The drawable draws its shape twice: first the whole shape at a third of its alpha, then
 * the same shape clipped to its bottom count/8 at full alpha. A strength of 0 therefore still
 * shows a dim outline of the arrow.
 */
package display;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.radar.model.Direction;
import app.ui.ArrowState;

/**
 * Direction arrows drawn as plain shapes: front points up, rear down, side both ways. The part
 * filled in full colour grows with the signal strength (0 to 8); the colour tells the state and,
 * for list rows, the custom-box type apart.
 */
public final class AlertDrawables {
    /** Colours for box type 0 (none), 1 (primary) and 2 (secondary). */
    private static final int[] VARIANT_COLORS = {Color.rgb(0xE5, 0x39, 0x35), Color.rgb(0x43, 0xA0, 0x47), Color.rgb(0x1E, 0x88, 0xE5)};
    private static final int BLINKING_COLOR = Color.rgb(0xFB, 0x8C, 0x00);
    private static final int FADING_COLOR = Color.rgb(0x9E, 0x9E, 0x9E);
    private static final int OFF_COLOR = Color.rgb(0x42, 0x42, 0x42);

    private AlertDrawables() {
    }

    /** The direction icon of an alert row. */
    public static Drawable createIcon(Resources resources, Direction direction, int intensity, ArrowState state, int variant) {
        // Only ON uses the variant, clamped to 0..2: variant 5 draws blue like 2, and -1 draws red
        // like 0. Other states ignore the variant.
        int color = state == ArrowState.ON ? VARIANT_COLORS[Math.max(0, Math.min(variant, 2))] : colorOf(state);
        return new ArrowDrawable(direction, color, intensity);
    }

    /** The arrow of one direction filled to count segments. */
    public static Drawable getSegmentImage(Resources resources, Direction direction, ArrowState state, int count) {
        // Always uses the type-0 colour for ON, so segment images never take a box colour.
        return new ArrowDrawable(direction, state == ArrowState.ON ? VARIANT_COLORS[0] : colorOf(state), count);
    }

    private static int colorOf(ArrowState state) {
        switch (state) {
            case ON: return VARIANT_COLORS[0];
            case BLINKING: return BLINKING_COLOR;
            case FADING: return FADING_COLOR;
            // Any other state falls to OFF_COLOR.
            default: return OFF_COLOR;
        }
    }

    private static final class ArrowDrawable extends Drawable {
        private final Direction direction;
        private final int color;
        private final int count;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private int alpha = 0xff;

        ArrowDrawable(Direction direction, int color, int count) {
            this.direction = direction;
            this.color = color;
            // Clamped to 0..8 to match the eight fill steps in draw.
            this.count = Math.max(0, Math.min(count, 8));
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            path.reset();
            // Side is a diamond through the edge midpoints, Rear is a triangle pointing down, and
            // any other direction, Front included, is a triangle pointing up.
            if (direction == Direction.Side) {
                path.moveTo(b.left, b.exactCenterY());
                path.lineTo(b.exactCenterX(), b.top);
                path.lineTo(b.right, b.exactCenterY());
                path.lineTo(b.exactCenterX(), b.bottom);
            } else if (direction == Direction.Rear) {
                path.moveTo(b.left, b.top);
                path.lineTo(b.right, b.top);
                path.lineTo(b.exactCenterX(), b.bottom);
            } else {
                path.moveTo(b.exactCenterX(), b.top);
                path.lineTo(b.right, b.bottom);
                path.lineTo(b.left, b.bottom);
            }
            path.close();
            paint.setColor(color);
            // The unfilled part uses alpha / 3; for example, 255 gives 85.
            paint.setAlpha(alpha / 3);
            canvas.drawPath(path, paint);
            canvas.save();
            // height * count is multiplied before dividing by 8. For example, height 40 with count
            // 3 fills the bottom 120 / 8 = 15 px; count 8 fills the whole shape and 0 fills none.
            canvas.clipRect(b.left, b.bottom - b.height() * count / 8, b.right, b.bottom);
            paint.setAlpha(alpha);
            canvas.drawPath(path, paint);
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            // Kept here rather than on the paint, because draw sets the paint's alpha twice per
            // frame from it.
            this.alpha = alpha;
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
