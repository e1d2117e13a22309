/*
 * Mirrors a radar device's status on a toolbar of direction buttons, a seven-segment display, an
 * arrow view and a text field. update takes a DeviceStatus and a blink phase; laser mode swaps the
 * seven-segment display for the arrow view and shows "LASER", otherwise the text shows the tracked
 * alert's value. tracker holds a copy of the scanner's top alert, filled by setScanner and emptied
 * by clear.
 */
package com.talvero.views;

import app.status.DeviceStatus;

import app.ui.ArrowState;

import app.radar.model.Direction;

import app.alerts3.AlertSource;
import app.alerts3.DeviceScanner;

import app.io.RadarUtils;

import app.styles.StyleableIds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvero.R;
import com.talvero.widgets.SevenSegmentDisplay;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class VRToolbar extends LinearLayout {

    public TextView valueText;
    public SevenSegmentDisplay segmentDisplay;
    public ImageButton frontButton, rearButton, sideButton;
    public ArrowView arrowView;
    public Button lightBulbButton, muteButton, esavvyButton, modeButton;

    public boolean initialized;

    /**
     * Whether the laser layout is showing; changed through setLaserActive and reset directly by
     * clear.
     */
    public boolean laserActive;

    public AlertSource tracker;

    /**
     * "#.000" keeps three decimals and drops a zero integer part, so 1.234 prints as "1.234" and
     * 0.5 as ".500".
     */
    public NumberFormat speedFormat = new DecimalFormat("#.000");

    public VRToolbar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initViews(context, attrs, 0);
    }

    /**
     * setVisibility is called only when the view's visibility differs from the requested one.
     */
    public static void setVisibilityIfChanged(View view, int visibility) {
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Acts only on a change: entering laser mode hides the seven-segment display, shows the arrow
     * view and sets the text to "LASER"; leaving it swaps the two views back, and update then
     * overwrites the text.
     */
    private void setLaserActive(boolean laserActive) {
        if (this.laserActive != laserActive) {
            this.laserActive = laserActive;
            int v = this.laserActive ? View.GONE : View.VISIBLE;
            setVisibilityIfChanged(segmentDisplay, v);

            v = this.laserActive ? View.VISIBLE : View.GONE;
            setVisibilityIfChanged(arrowView, v);

            v = this.laserActive && tracker.hasValue() && !initialized ? View.INVISIBLE : View.VISIBLE;
            setVisibilityIfChanged(valueText, v);

            if (this.laserActive) {
                valueText.setText("LASER");
            }
        }
    }

    /**
     * Inflates the toolbar layout into this view, looks up its children, then applies text colour
     * and size from styled attributes.
     */
    public final void initViews(Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater.from(context).inflate(R.layout.vr_toolbar, this, true);
        valueText = ((TextView) findViewById(R.id.textMessage));
        frontButton = (ImageButton) findViewById(R.id.btnFront);
        segmentDisplay = (SevenSegmentDisplay) findViewById(R.id.sevenSegmentDisplay);
        arrowView = (ArrowView) findViewById(R.id.arrowView);
        rearButton = (ImageButton) findViewById(R.id.btnRear);
        sideButton = (ImageButton) findViewById(R.id.btnSide);
        lightBulbButton = findViewById(R.id.btnLightBulb);
        muteButton = findViewById(R.id.btnMute);
        esavvyButton = findViewById(R.id.btnEsavvy);
        modeButton = findViewById(R.id.btnMode);

        initialized = true;

        // The custom font is loaded from assets only outside the layout editor.
        if (!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getResources().getAssets(),
                    "fonts/ds_digi.ttf");
            valueText.setTypeface(tf);
        }

        int textColor = valueText.getPaint().getColor();
        int textSize = 0;

        // get style attributes
        TypedArray ta = getContext().obtainStyledAttributes(attrs, StyleableIds.VRToolbar, defStyle, 0);
        textColor = ta.getColor(0, textColor);
        textSize = ta.getDimensionPixelSize(1, textSize);
        ta.recycle();

        setTextColor(textColor);
        // A size of zero means no size attribute was given, so the inflated text size is kept.
        if (textSize != 0) {
            setTextSize(textSize);
        }

        tracker = new AlertSource();
    }

    /**
     * The tracker is emptied first, so it stays empty when the scanner has no top alert.
     */
    public void setScanner(DeviceScanner deviceScanner) {
        tracker.clear();
        AlertSource source = deviceScanner.getTopAlert();
        if (source != null) {
            tracker.copyFrom(source);
        }
    }

    public void update(DeviceStatus status, boolean blinkOn) {

        frontButton.setActivated(status.isFrontActive());
        rearButton.setActivated(status.isRearActive());
        lightBulbButton.setActivated(status.isRunning());
        arrowView.setFrontArrow(RadarUtils.getLedStatus(Direction.Front, status));
        arrowView.setSideArrow(RadarUtils.getLedStatus(Direction.Side, status));
        arrowView.setRearArrow(RadarUtils.getLedStatus(Direction.Rear, status));

        // The status holds a separate segment pattern for each blink phase, and the caller
        // alternates blinkOn to animate it.
        byte value = blinkOn ? status.getBlinkOnSegments() : status.getBlinkOffSegments();
        setSevenSegment(value);
        // setBlinkOn runs before setLaserActive, so it acts on the laser state left by the
        // previous update.
        setBlinkOn(blinkOn);


        boolean bogey = status.isLaserActive();
        setLaserActive(bogey);

        if (!bogey) {
            if (tracker.hasValue()) {
                setVisibilityIfChanged(valueText, VISIBLE);

                // qfactor is divided by 1000 for display, so 1234 is shown as "1.234".
                float signal = tracker.qfactor() / 1000f;
                valueText.setText(speedFormat.format(signal));
            } else {
                valueText.setText("");
            }
        }
    }

    /**
     * laserActive is assigned directly rather than through setLaserActive, so the text field keeps
     * whatever visibility it had.
     */
    public void clear() {
        laserActive = false;
        setVisibilityIfChanged(segmentDisplay, View.VISIBLE);
        setVisibilityIfChanged(arrowView, View.GONE);
        valueText.setText("");

        arrowView.setFrontArrow(ArrowState.OFF);
        arrowView.setSideArrow(ArrowState.OFF);
        arrowView.setRearArrow(ArrowState.OFF);

        setSevenSegment((byte) 0);
        tracker.clear();
    }

    public void setBlinkOn(boolean blink) {
        // In laser mode the "LASER" text and the arrows blink together; otherwise arrow blinking
        // is switched off.
        if (laserActive) {
            valueText.setVisibility(blink ? View.VISIBLE : View.INVISIBLE);
            arrowView.setBlinkOn(blink);
        } else {
            arrowView.setBlinkOn(false);
        }
    }

    public void setSevenSegment(byte value) {
        segmentDisplay.setSegments(value);
    }

    public void setTextColor(int textColor) {
        valueText.setTextColor(textColor);
    }

    public void setTextSize(int textSize) {
        // Both sides of the comparison are in pixels, matching the unit passed to setTextSize.
        if (valueText.getTextSize() != (float) textSize) {
            valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }
}
