/*
 * Keeps a single open/closed flag and moves the second child with translationX: 0 when open, and
 * minus its own width when closed, so it sits just past the start edge. onLayout reapplies the
 * closed offset after every layout. slide animates between the two positions over 250 ms and tells
 * the listener as the animation starts, not when it ends.
 */
package com.talvero.views.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The main content (first child) with a side panel (second child) that slides in from the start
 * edge over it.
 */
public class DualContentLayout extends FrameLayout {
    private PanelSliderListener listener;
    private boolean panelOpen;

    public DualContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View panel = getPanel();
        if (panel != null && !panelOpen) {
            // Reapplied on each layout because the width is only known then; an open panel keeps
            // its offset.
            panel.setTranslationX(-panel.getWidth());
        }
    }

    private View getPanel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    public boolean isPanelOpen() {
        return panelOpen;
    }

    public void openPanel() {
        slide(true);
    }

    public void closePanel() {
        slide(false);
    }

    public void togglePanel() {
        slide(!panelOpen);
    }

    public void setOnPanelSliderListener(PanelSliderListener listener) {
        this.listener = listener;
    }

    private void slide(boolean open) {
        View panel = getPanel();
        // With no second child, or no change of state, nothing happens, so a repeated open fires
        // no extra listener call.
        if (panel == null || open == panelOpen) {
            return;
        }
        panelOpen = open;
        panel.animate().translationX(open ? 0 : -panel.getWidth()).setDuration(250L);
        if (listener != null) {
            listener.onPanelSlide(panel);
        }
    }
}
