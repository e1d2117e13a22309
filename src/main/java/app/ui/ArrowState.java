/*
 * States that screens set on band lights and arrows.
 */
package app.ui;

/** How an arrow, band light or segment is shown. */
public enum ArrowState {
    OFF,
    ON,
    BLINKING,
    FADING
}
