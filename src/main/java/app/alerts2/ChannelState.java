/*
 * A mutable display record for one direction's arrows. It holds a main arrow with a count and
 * brightness, a secondary arrow with a multiple flag, and three Ka sub-band slots, each with its
 * own state and brightness. Construction and reset both set states to OFF and brightness to 255.
 * copyFrom and equals both cover every field, including enabled.
 */
package app.alerts2;

import app.ui.ArrowState;

public class ChannelState {
    public boolean enabled;
    /**
     * Holds the remapped channel number in radar bands and 8 for a lit laser arrow; 0 means
     * nothing is shown.
     */
    public int count;
    public int mainBrightness;
    public int altBrightness;
    public int midBrightness;
    public int lowBrightness;
    public ArrowState mainState;
    public ArrowState altState;
    public ArrowState midState;
    public ArrowState highState;
    public ArrowState lowState;
    public boolean multiple;
    public int highBrightness;

    public ChannelState() {
        ArrowState offAlert = ArrowState.OFF;
        this.mainState = offAlert;
        this.mainBrightness = 255;
        this.altState = offAlert;
        this.altBrightness = 255;
        this.multiple = false;
        this.enabled = false;
        this.highState = offAlert;
        this.highBrightness = 255;
        this.midState = offAlert;
        this.midBrightness = 255;
        this.lowState = offAlert;
        this.lowBrightness = 255;
    }

    /**
     * Unlike the constructor, reset leaves enabled as it was.
     */
    public void reset() {
        this.count = 0;
        this.mainState = ArrowState.OFF;
        this.altState = ArrowState.OFF;
        this.highState = ArrowState.OFF;
        this.midState = ArrowState.OFF;
        this.lowState = ArrowState.OFF;
        this.multiple = false;
        this.mainBrightness = 255;
        this.altBrightness = 255;
        this.highBrightness = 255;
        this.midBrightness = 255;
        this.lowBrightness = 255;
    }

    /**
     * Any count of zero or below reads as empty.
     */
    public boolean isEmpty() {
        return this.count < 1;
    }

    public void copyFrom(ChannelState state) {
        this.count = state.count;
        this.mainState = state.mainState;
        this.altState = state.altState;
        this.highState = state.highState;
        this.midState = state.midState;
        this.lowState = state.lowState;
        this.enabled = state.enabled;
        this.multiple = state.multiple;
        this.mainBrightness = state.mainBrightness;
        this.altBrightness = state.altBrightness;
        this.highBrightness = state.highBrightness;
        this.midBrightness = state.midBrightness;
        this.lowBrightness = state.lowBrightness;
    }

    @Override
    public boolean equals(Object other) {
        // Expects another ChannelState and compares all thirteen fields, with enum states compared
        // by identity.
        ChannelState state = (ChannelState) other;

        return this.count == state.count
                && this.mainBrightness == state.mainBrightness
                && this.altBrightness == state.altBrightness
                && this.multiple == state.multiple
                && this.enabled == state.enabled
                && this.highBrightness == state.highBrightness
                && this.midBrightness == state.midBrightness
                && this.lowBrightness == state.lowBrightness
                && this.mainState == state.mainState
                && this.altState == state.altState
                && this.highState == state.highState
                && this.midState == state.midState
                && this.lowState == state.lowState;
    }
}
