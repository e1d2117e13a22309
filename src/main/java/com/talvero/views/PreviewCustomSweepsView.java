/*
 * Extends the frequency band view with a highlighted preview range, drawn with its own gradient.
 * The sweep drawing is overridden: every visible sweep equal to previewRange is skipped, and then
 * previewRange is drawn last with previewDrawable so it sits above the other bars. Both kinds of
 * bar use the parent's clipping, frequencyToX and sweep top and bottom.
 */
package com.talvero.views;

import app.band.IntRange;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import java.util.List;

import app.styles.StyleableIds;

public class PreviewCustomSweepsView extends FrequencyRangeView {

	public GradientDrawable previewDrawable;
	/**
	 * Filled in place by setPreviewRange, so it can be compared with sweeps by equals.
	 */
	public IntRange previewRange = new IntRange();

	public PreviewCustomSweepsView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PreviewCustomSweepsView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		int previewSweepStart = Color.parseColor("#1847A2");
		int previewSweepEnd = Color.parseColor("#1B69FF");

		// Index 0 is the preview start color and index 1 the end color. The defaults match the
		// parent's sweep gradient defaults.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.previewCustomSweepsView, 0, 0);
		if (a != null) {
			previewSweepStart = a.getColor(0, previewSweepStart);
			previewSweepEnd = a.getColor(1, previewSweepEnd);
		}

		setPreviewGradient(previewSweepStart, previewSweepEnd);
	}

	@Override
	public void drawSweeps(Canvas canvas) {

		List<IntRange> sweeps = getSweeps();
		int N = sweeps.size();

		for (int i = 0; i < N; i++) {

			IntRange range = sweeps.get(i);

			// A sweep equal to the preview is skipped so that it is drawn once, in the preview
			// colors.
			if (isVisible(range) && !range.equals(previewRange)) {

				int startFrequency = range.low;
				int endFrequency = range.high;
				IntRange frequencies = this.frequencies;

				if (startFrequency < frequencies.low) {
					startFrequency = frequencies.low;
				}

				if (endFrequency > frequencies.high) {
					endFrequency = frequencies.high;
				}

				int startX = frequencyToX(startFrequency);
				int endX = frequencyToX(endFrequency);

				sweepDrawable.setBounds(startX, getSweepTop(), endX, getSweepBottom());
				sweepDrawable.draw(canvas);
			}
		}

		// The preview is drawn without the isVisible check, so even an empty or unset preview
		// range still gets clipped and drawn.
		IntRange previewRange = this.previewRange;

		if (previewRange != null) {

			int startFrequency = previewRange.low;
			int endFrequency = previewRange.high;
			IntRange frequencies = this.frequencies;

			if (startFrequency < frequencies.low) {
				startFrequency = frequencies.low;
			}

			if (endFrequency > frequencies.high) {
				endFrequency = frequencies.high;
			}

			int startX = frequencyToX(startFrequency);
			int endX = frequencyToX(endFrequency);

			previewDrawable.setBounds(startX, getSweepTop(), endX, getSweepBottom());
			previewDrawable.draw(canvas);
		}
	}

	public void setPreviewGradient(int startColor, int endColor) {
		previewDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{startColor, endColor});
		invalidate();
	}

	/**
	 * The argument's values are copied into the view's own previewRange instead of keeping the
	 * caller's object. The view redraws only when the range differs.
	 */
	public void setPreviewRange(IntRange frequencies) {
		if (!this.previewRange.equals(frequencies)) {
			this.previewRange.setFrom(frequencies);
			invalidate();
		}
	}
}
