/*
 * Builds its children in code, in the order minus, speed text, plus, unit button, and keeps the
 * speed and unit in fields. Taps on minus and plus go through changeSpeed, which clamps and
 * reports the speed. The unit button flips the unit, converts the shown number and reports the new
 * unit label. setSpeed and setSpeedUnit change the display without telling the listener, so
 * callers can load values silently.
 */
package com.talvero.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Picks the eSAVVY speed threshold: minus and plus buttons around the speed and a button that
 * switches the unit between "MPH" and "KPH" and converts the speed. The speed is shown and reported
 * in the shown unit.
 */
public class SpeedPicker extends LinearLayout {
    private static final int MAX_SPEED = 199;

    private final TextView speedText;
    private final Button unitButton;
    private final Button minusButton;
    private final Button plusButton;
    private SpeedPickerChangeListener listener;
    private boolean mph;
    private int speed;

    public interface SpeedPickerChangeListener {
        void onSpeedChanged(int speed);

        void onUnitChanged(String unit);
    }

    public SpeedPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        minusButton = button("-");
        speedText = new TextView(context);
        speedText.setGravity(Gravity.CENTER);
        speedText.setMinEms(3);
        addView(speedText);
        plusButton = button("+");
        unitButton = button("");
        minusButton.setOnClickListener(v -> changeSpeed(speed - 1));
        plusButton.setOnClickListener(v -> changeSpeed(speed + 1));
        unitButton.setOnClickListener(v -> {
            // The unit flips first, so mph below is already the new unit. For example, 100 KPH
            // becomes round(62.14) = 62 MPH, and 62 MPH becomes (int) 99.78 = 99 KPH.
            setSpeedUnit(!mph);
            // the same conversions as the eSAVVY screen's, so the stored threshold is shown
            setSpeed(mph ? Math.round(speed * 0.621371f) : (int) (speed * 1.60934f));
            if (listener != null) {
                listener.onUnitChanged(unitButton.getText().toString());
            }
        });
        // Starts in KPH at 0. These calls reach no listener, since none is set yet.
        setSpeedUnit(false);
        setSpeed(0);
    }

    private Button button(String text) {
        Button button = new Button(getContext());
        button.setText(text);
        addView(button);
        return button;
    }

    private void changeSpeed(int value) {
        setSpeed(value);
        if (listener != null) {
            listener.onSpeedChanged(speed);
        }
    }

    public void setSpeedPickerChangeListener(SpeedPickerChangeListener listener) {
        this.listener = listener;
    }

    public void setSpeedUnit(boolean mph) {
        this.mph = mph;
        unitButton.setText(mph ? "MPH" : "KPH");
    }

    public void setSpeed(int speed) {
        // Clamped to 0..199, so pressing minus at 0 stays at 0 but still reports 0 to the
        // listener.
        this.speed = Math.max(0, Math.min(speed, MAX_SPEED));
        speedText.setText(String.valueOf(this.speed));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        minusButton.setEnabled(enabled);
        plusButton.setEnabled(enabled);
        unitButton.setEnabled(enabled);
    }
}
