/*
 * A class rather than an interface: override onPanelSlide, which does nothing by default.
 */
package com.talvero.views.layouts;

import android.view.View;

/** Told when the side panel of a DualContentLayout slides open or closed. */
public class PanelSliderListener {
    public void onPanelSlide(View panel) {
    }
}
