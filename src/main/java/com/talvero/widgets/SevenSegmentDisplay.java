/*
 * Draws the byte given to setSegments. Each set bit paints its segment in solid red and each clear
 * bit in faint red, so unlit segments stay visible. The view redraws only when the byte changes.
 */
package com.talvero.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The detector's one-digit display: bit 0 to 6 light segments a to g, bit 7 the decimal point, as
 * the display status packet sends them.
 */
public class SevenSegmentDisplay extends View {
    /** Segment rectangles a to g in a 4 x 7 grid: left, top, right, bottom. */
    private static final float[][] SEGMENTS = {
            {1, 0, 3, 1}, {3, 1, 4, 3}, {3, 4, 4, 6}, {1, 6, 3, 7}, {0, 4, 1, 6}, {0, 1, 1, 3}, {1, 3, 3, 4}};
    private final Paint onPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint offPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private byte segments;

    public SevenSegmentDisplay(Context context) {
        this(context, null);
    }

    public SevenSegmentDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        onPaint.setColor(Color.RED);
        offPaint.setColor(Color.argb(0x40, 0xff, 0, 0));
    }

    public void setSegments(byte segments) {
        if (this.segments != segments) {
            this.segments = segments;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // One grid unit fits a 5 x 7 area of the padded box: four columns of segments plus one for
        // the decimal point. For example, 100 x 140 padded gives min(20, 20) = 20 px, and a wider
        // box leaves empty space on the right.
        float unit = Math.min((getWidth() - getPaddingLeft() - getPaddingRight()) / 5f, (getHeight() - getPaddingTop() - getPaddingBottom()) / 7f);
        float x = getPaddingLeft();
        float y = getPaddingTop();
        for (int i = 0; i < SEGMENTS.length; i++) {
            float[] s = SEGMENTS[i];
            canvas.drawRect(x + s[0] * unit, y + s[1] * unit, x + s[2] * unit, y + s[3] * unit, (segments & (1 << i)) != 0 ? onPaint : offPaint);
        }
        // Bit 7 is tested with 0x80, which also works for a negative byte: its sign extension sets
        // only bits above 7, and bit 7 itself stays set.
        canvas.drawCircle(x + 4.6f * unit, y + 6.6f * unit, unit * 0.4f, (segments & 0x80) != 0 ? onPaint : offPaint);
    }
}
