/*
 * Draws a row of signal-strength lights, each shown with an "on" or "off" bitmap according to one
 * bit of an integer, optionally under a one-line "Strength" label. initialize reads defaults and
 * styled attributes, then passes each to its setter, which requests a new layout or redraw only
 * when the value changes. onMeasure sizes the view from the light size, light count, spacing and
 * label height, and onDraw moves the canvas along the row. The light count and strength value
 * survive instance-state saving through StrengthSavedState.
 */
package com.talvero.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.talvero.R;

import app.styles.StyleableIds;

public class StrengthView extends View {

    /**
     * Gap in pixels between the label and the row of lights; horizontalSpacing is the gap between
     * two neighbouring lights.
     */
    public int verticalSpacing;
    public int horizontalSpacing;

    public int lightSize;
    public boolean showLabel;
    public int strength;
    /**
     * Decoded once in initialize and scaled into bounds whenever a light is drawn.
     */
    public Bitmap onBitmap, offBitmap;

    public TextPaint textPaint;
    /**
     * One-line layout of the label text, rebuilt by updateLayout when the text size changes;
     * labelHeight caches its height for measuring and drawing.
     */
    public Layout layout;
    public int labelHeight;

    /**
     * Square of lightSize pixels at the origin; each light is drawn into it after the canvas has
     * been shifted.
     */
    public Rect bounds;
    public int maxStrengthLights;

    public StrengthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs, 0);
        setSaveEnabled(true);
    }

    /**
     * Defaults are built as locals, overridden from styled attributes, then handed to the setters;
     * the fields start at zero or false, so each setter stores any non-zero value it receives.
     */
    public final void initialize(AttributeSet attrs, int defStyle) {
        // set the defaults
        Resources r = getResources();
        onBitmap = BitmapFactory.decodeResource(r, R.drawable.strength_on);
        offBitmap = BitmapFactory.decodeResource(r, R.drawable.strength_off);

        // Converts 20dp to pixels; at a density of 2.0 each light is 40 pixels square.
        lightSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());

        bounds = new Rect(0, 0, lightSize, lightSize);

        int maxLights = 8;
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, r.getDisplayMetrics());
        int verticalSpacing = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics());
        int horizontalSpacing = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics());

        boolean showLabel = true;
        // get style attributes
        TypedArray ta = getContext().obtainStyledAttributes(attrs, StyleableIds.StrengthView, defStyle, 0);
        // Attribute indices: 0 horizontal spacing, 1 text size, 2 light count, 3 label visibility,
        // 4 vertical spacing; an absent attribute keeps the local default.
        if (ta != null) {
            horizontalSpacing = ta.getDimensionPixelSize(0, horizontalSpacing);
            verticalSpacing = ta.getDimensionPixelSize(4, verticalSpacing);
            textSize = ta.getDimension(1, textSize);
            maxLights = ta.getInt(2, maxLights);
            showLabel = ta.getBoolean(3, showLabel);

            ta.recycle();
        }

        // text parameters
        textPaint = new TextPaint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(0xFFFFFFFF);

        // The layout is still null here, so setTextSize also builds the label layout.
        setTextSize(textSize);
        setShowLabel(showLabel);
        setVerticalSpacing(verticalSpacing);
        setHorizontalSpacing(horizontalSpacing);
        setMaxStrengthLights(maxLights);
    }

    /**
     * EXACTLY returns the spec size, AT_MOST the smallest of preferred, spec size and max, and
     * UNSPECIFIED the smaller of preferred and max; for example, preferred 348 under AT_MOST 300
     * gives 300.
     */
    public final int measureDimension(int measureSpec, int preferred, int max) {
        int result;
        int specSize = MeasureSpec.getSize(measureSpec);
        int specMode = MeasureSpec.getMode(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            //Must be this size
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            // Can't be bigger than...
            result = Math.min(Math.min(preferred, specSize), max);
        } else {
            result = Math.min(preferred, max);
        }
        return result;
    }

    public final void updateLayout() {
        // isBoring returns null for text that cannot be laid out as one simple line, and then the
        // previous layout and labelHeight are kept.
        final BoringLayout.Metrics boring = BoringLayout.isBoring("Strength", textPaint);
        if (boring != null) {
            // The layout width is the view's width at the moment of the call.
            layout = BoringLayout.make("Strength", textPaint, getWidth(), Layout.Alignment.ALIGN_NORMAL,
                    0.f, 0.f, boring, false);
            labelHeight = layout.getHeight();
        }
    }

    public void setShowLabel(boolean showLabel) {
        if (this.showLabel != showLabel) {
            this.showLabel = showLabel;
            requestLayout();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The label is drawn at the top, then the canvas moves down past it and verticalSpacing so
        // the lights start below it.
        if (showLabel && layout != null) {
            layout.draw(canvas);
            canvas.translate(0, labelHeight + verticalSpacing);
        }

        // Light i shows bit i of strength, lowest bit leftmost: with strength 5 (binary 101) and
        // eight lights, the first and third are on and the rest off. Each pass moves the canvas
        // right by one light plus horizontalSpacing.
        for (int i = 0; i < maxStrengthLights; i++) {
            final int currentLevelBit = 1 << i;
            boolean hasLight = (strength & currentLevelBit) != 0;
            Bitmap b = hasLight ? onBitmap : offBitmap;
            canvas.drawBitmap(b, null, bounds, null);
            canvas.translate(horizontalSpacing + bounds.width(), 0);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);


        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if (widthMode != MeasureSpec.EXACTLY) {
            // Lights plus the gaps between them: with 40-pixel lights, 4-pixel spacing and eight
            // lights, 8*40 + 7*4 = 348.
            desiredWidth = lightSize * maxStrengthLights + (maxStrengthLights - 1) * horizontalSpacing;
            desiredWidth = measureDimension(widthMeasureSpec, desiredWidth, Integer.MAX_VALUE);
        }

        if (heightMode != MeasureSpec.EXACTLY) {
            // Vertical padding plus one light, plus the label and its gap when the label is shown.
            desiredHeight = getPaddingTop() + getPaddingBottom() + lightSize;
            if (showLabel) {
                desiredHeight += labelHeight + verticalSpacing;
            }
            desiredHeight = measureDimension(heightMeasureSpec, desiredHeight, Integer.MAX_VALUE);
        }

        widthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredWidth, widthMode);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(desiredHeight, heightMode);

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Expects state produced by this class's onSaveInstanceState; the cast throws for any
        // other Parcelable.
        StrengthSavedState ss = (StrengthSavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        setMaxStrengthLights(ss.maxLights);
        setStrength(ss.strength);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        StrengthSavedState ss = new StrengthSavedState(superState);
        ss.maxLights = maxStrengthLights;
        ss.strength = strength;
        return ss;
    }

    public void setHorizontalSpacing(int horizontalSpacing) {
        if (horizontalSpacing != this.horizontalSpacing) {
            this.horizontalSpacing = horizontalSpacing;
            requestLayout();
        }
    }

    /**
     * The light count sets the preferred width, hence the layout request rather than a plain
     * redraw.
     */
    public void setMaxStrengthLights(int maxLights) {
        if (maxStrengthLights != maxLights) {
            maxStrengthLights = maxLights;
            requestLayout();
        }
    }

    /**
     * Sets the strength by using 1 bit for each light.
     *
     * @param strength Strength to visualize
     */
    public void setStrength(int strength) {
        // The size does not depend on strength, so a change only needs a redraw.
        if (strength != this.strength) {
            this.strength = strength;
            invalidate();
        }
    }

    // sets the text size for a given value in pixels
    public void setTextSize(float size) {
        // The null check makes the first call build the label layout even when the paint already
        // has the requested size.
        if (textPaint.getTextSize() != size || layout == null) {
            textPaint.setTextSize(size);
            updateLayout();
            invalidate();
        }
    }

    public void setVerticalSpacing(int verticalSpacing) {
        if (verticalSpacing != this.verticalSpacing) {
            this.verticalSpacing = verticalSpacing;
            requestLayout();
        }

    }

    /**
     * writeToParcel and the Parcel constructor must keep the same field order, light count first
     * and strength second, for a restored state to match.
     */
    public static class StrengthSavedState extends BaseSavedState {
        public int maxLights;
        public int strength;

        public StrengthSavedState(Parcelable superState) {
            super(superState);
        }

        public StrengthSavedState(Parcel in) {
            super(in);
            maxLights = in.readInt();
            strength = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(maxLights);
            dest.writeInt(strength);
        }

        public static final Parcelable.Creator<StrengthSavedState> CREATOR = new Parcelable.Creator<StrengthSavedState>() {
            public StrengthSavedState createFromParcel(Parcel in) {
                return new StrengthSavedState(in);
            }

            public StrengthSavedState[] newArray(int size) {
                return new StrengthSavedState[size];
            }
        };
    }
}
