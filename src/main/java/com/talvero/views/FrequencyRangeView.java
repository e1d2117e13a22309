/*
 * Draws a horizontal frequency band with a baseline, an end tick at each side, gradient bars for
 * sweep ranges, rounded outline boxes for alert profiles and GHz labels at both ends. The
 * constructor runs init, which reads styled attributes and pushes them through the setters.
 * onSizeChanged computes the plot geometry (plotLeft, plotWidth, sweepTop, sweepBottom) that
 * frequencyToX and the draw methods rely on. The frequencies range is shared by all drawing: every
 * sweep or box is clipped to it before frequencyToX converts it to pixels.
 */
package com.talvero.views;

import app.band.IntRange;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import display.TextLayouts;
import app.alerts3.AlertProfile;
import app.styles.StyleableIds;

/**
 * Setters compare with the current value and invalidate or request layout only on a change, so
 * repeated calls with the same value cost nothing.
 */
public class FrequencyRangeView extends View {

	public Paint bandlinePaint;
	public TextPaint textPaint;
	public Paint labelPaint;
	public Paint boxPaint;

	public RectF plotRect;
	public Layout startLabel;
	public Layout endLabel;
	/**
	 * Pixel width of the end label text, used by drawLabels to place that label against the right
	 * padding.
	 */
	public int endLabelWidth;

	public int defaultBoxColor;
	public int customBoxColor;

	public GradientDrawable sweepDrawable;

	public int bandHeight;
	public int sweepTop;
	public int sweepBottom;
	public int plotLeft;
	public int plotWidth;
	public int plotRight;

	public float boxRadius;
	public RectF boxRect;

	/**
	 * Mutated in place by setFrequencies through setFrom, so this instance is kept for the view's
	 * lifetime.
	 */
	public IntRange frequencies;
	public List sweeps;
	public List customBoxes;

	public FrequencyRangeView(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, 0);
	}

	public FrequencyRangeView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		init(attributeSet);
	}

	/**
	 * Redraws only when there was something to remove.
	 */
	public void clearCustomBoxes() {
		if (!customBoxes.isEmpty()) {
			customBoxes.clear();
			invalidate();
		}
	}

	public void clearSweeps() {
		if (!sweeps.isEmpty()) {
			sweeps.clear();
			invalidate();
		}
	}

	/**
	 * Draws each enabled alert profile whose range passes isVisible as an outline box spanning the
	 * full padded height. Boxes are drawn in list order, so later boxes paint over earlier ones.
	 */
	public void drawCustomBoxes(Canvas canvas) {
		int N = customBoxes.size();
		for (int i = 0; i < N; i++) {
			AlertProfile alert = (AlertProfile)customBoxes.get(i);
			IntRange range = alert.frequencyRange;
			if (alert.enabled && isVisible(range)) {
				int boxStartFrequency = range.low;
				int boxEndFrequency = range.high;

				// Clip the box to the displayed band so a range reaching past either end still
				// draws up to the edge.
				if (boxStartFrequency < frequencies.low) {
					boxStartFrequency = frequencies.low;
				}

				if (boxEndFrequency > frequencies.high) {
					boxEndFrequency = frequencies.high;
				}

				int boxStartX = frequencyToX(boxStartFrequency);
				int boxEndX = frequencyToX(boxEndFrequency);

				int y1 = getPaddingTop();
				int y2 = getHeight() - getPaddingBottom();
				boxRect.set(boxStartX, y1, boxEndX, y2);

				int color;
				// Primary profiles use defaultBoxColor and all others use customBoxColor.
				if (alert.primary) {
					color = defaultBoxColor;
				} else {
					color = customBoxColor;
				}
				// The shared paint's color is changed only when the next box needs a different
				// one.
				if (boxPaint.getColor() != color) {
					boxPaint.setColor(color);
				}
				canvas.drawRoundRect(boxRect, boxRadius, boxRadius, boxPaint);
			}
		}
	}

	/**
	 * Draws each visible sweep range as a gradient bar between sweepTop and sweepBottom, clipped
	 * to the displayed band. One GradientDrawable is reused for every bar by resetting its bounds
	 * before each draw.
	 */
	public void drawSweeps(Canvas canvas) {
		int N = sweeps.size();
		for (int i = 0; i < N; i++) {
			IntRange range = (IntRange)sweeps.get(i);
			if (isVisible(range)) {
				int startFrequency = range.low;
				int endFrequency = range.high;
				if (startFrequency < frequencies.low) {
					startFrequency = frequencies.low;
				}
				if (endFrequency > frequencies.high) {
					endFrequency = frequencies.high;
				}
				int startX = frequencyToX(startFrequency);
				int endX = frequencyToX(endFrequency);
				sweepDrawable.setBounds(startX, sweepTop, endX, sweepBottom);
				sweepDrawable.draw(canvas);
			}
		}
	}

	/**
	 * The start label goes at the bottom-left inside the padding, and the end label at the
	 * bottom-right. Each gets a filled background sized to its first line before its text is
	 * drawn. save and restore keep the translations from affecting later drawing.
	 */
	public void drawLabels(Canvas canvas) {
		canvas.save();

		if (startLabel != null) {
			canvas.translate(getPaddingLeft(), getHeight() - startLabel.getHeight());

			canvas.drawRect(0.0f, 0.0f, startLabel.getLineWidth(0), startLabel.getLineBottom(0), labelPaint);
			startLabel.draw(canvas);
		}

		if (endLabel != null) {
			// Offset is relative to the start label's translation when that label exists
			canvas.translate(getWidth() - (getPaddingLeft() + getPaddingRight() + endLabelWidth), 0.0f);
			canvas.drawRect(0.0f, 0.0f, endLabel.getLineWidth(0), endLabel.getLineBottom(0), labelPaint);
			endLabel.draw(canvas);
		}
		canvas.restore();
	}

	/**
	 * Maps a frequency to an x pixel: the offset from frequencies.low is clamped to be at least 0,
	 * divided by frequencies.length() and scaled across plotWidth from plotLeft. The result never
	 * exceeds plotRight. For example, with plotLeft 10, plotWidth 170, length() 1000 and a
	 * frequency 250 above low, norm is 0.25 and x is 52.
	 */
	public final int frequencyToX(int frequency) {
		float norm = (float)Math.max(0, Math.min(frequency - frequencies.low, frequencies.high)) / frequencies.length();
		return Math.min((int)(plotLeft + norm * plotWidth), plotRight);
	}

	/**
	 * Built-in defaults apply first. Any attribute present in StyleableIds.frequencyRangeView then
	 * overrides its value by index. Every value is finally applied through the public setters,
	 * whose change checks see the field defaults (0 for colors), so the attribute values take
	 * effect.
	 */
	public final void init(AttributeSet attributeSet) {
		final int bandHeight = 15;
		final int defaultBoxColor = Color.parseColor("#E8BD0C");
		final int customBoxColor = Color.parseColor("#2DFF04");
		final int sweepStartColor = Color.parseColor("#1847A2");
		final int sweepEndColor = Color.parseColor("#1B69FF");

		// Converts the 15 dp band height to pixels for the current display density.
		this.bandHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bandHeight, getResources().getDisplayMetrics());

		bandlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bandlinePaint.setColor(Color.WHITE);

		boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		boxPaint.setStyle(Paint.Style.STROKE);

		labelPaint = new Paint();
		labelPaint.setColor(Color.BLACK);

		plotRect = new RectF();

		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.density = getResources().getDisplayMetrics().density;

		boxRect = new RectF();

		frequencies = new IntRange();
		customBoxes = new ArrayList(6);
		sweeps = new ArrayList(6);


		int bandlineColor = Color.WHITE;;
		int bandlineWidth = 10;
		int minimumFrequency = 0;
		int maximumFrequency = 0;
		float boxRadius = 8.0f;
		int boxStrokeWidth = 12;
		int textSize = 11;
		int textColor = Color.WHITE;
		int defaultBoxColorValue = defaultBoxColor;
		int customBoxColorValue = customBoxColor;
		int sweepStartColorValue = sweepStartColor;
		int sweepEndColorValue = sweepEndColor;
		// Read from attributes but not applied
		int ignoredFirst = 0;
		int ignoredSecond = 0;

		int count;
		int attr;
		// The switch cases are indices into StyleableIds.frequencyRangeView, so their order must
		// match that array.
		TypedArray attributes = getContext().getTheme().obtainStyledAttributes(attributeSet, StyleableIds.frequencyRangeView, 0, 0);
		if (attributes != null) {
			count = attributes.getIndexCount();
			for (int i = 0; i < count; i++) {
				attr = attributes.getIndex(i);
				switch (attr) {
					case 0:
						bandlineWidth = attributes.getDimensionPixelSize(attr, bandlineWidth);
						break;
					case 1:
						bandlineColor = attributes.getColor(attr, bandlineColor);
						break;
					case 2:
						boxRadius = attributes.getFloat(attr, boxRadius);
						break;
					case 3:
						customBoxColorValue = attributes.getColor(attr, customBoxColorValue);
						break;
					case 4:
						boxStrokeWidth = attributes.getDimensionPixelSize(attr, boxStrokeWidth);
						break;
					case 5:
						defaultBoxColorValue = attributes.getColor(attr, defaultBoxColorValue);
						break;
					case 6:
						ignoredFirst = attributes.getInt(attr, ignoredFirst);
						break;
					case 7:
						ignoredSecond = attributes.getInt(attr, ignoredSecond);
						break;
					case 8:
						textSize = attributes.getDimensionPixelSize(attr, textSize);
						break;
					case 9:
						minimumFrequency = attributes.getInt(attr, minimumFrequency);
						break;
					case 10:
						maximumFrequency = attributes.getInt(attr, maximumFrequency);
						break;
					case 11:
						sweepStartColorValue = attributes.getColor(attr, sweepStartColorValue);
						break;
					case 12:
						sweepEndColorValue = attributes.getColor(attr, sweepEndColorValue);
						break;
					case 13:
						textColor = attributes.getColor(attr, textColor);
						break;
				}
			}
			// The TypedArray is recycled once all indices have been read.
			attributes.recycle();
		}
		setTextColor(textColor);
		setBoxStrokeWidth(boxStrokeWidth);
		setBandlineColor(bandlineColor);
		setBandlineStoke(bandlineWidth);
		setTextSize(textSize);
		setBoxRadius(boxRadius);
		setFrequencyRange(minimumFrequency, maximumFrequency);
		setDefaultBoxColor(defaultBoxColorValue);
		setCustomBoxColor(customBoxColorValue);
		setSweepGradient(sweepStartColorValue, sweepEndColorValue);
	}

	public IntRange getFrequencies() {
		return frequencies;
	}

	public int getSweepBottom() {
		return sweepBottom;
	}

	public int getSweepTop() {
		return sweepTop;
	}

	public List<IntRange> getSweeps() {
		return sweeps;
	}

	/**
	 * A range is drawn only if it has a span, is set, and overlaps the displayed frequencies.
	 */
	public boolean isVisible(IntRange r) {
		return (r.hasSpan() && !r.isUnset() && frequencies.overlaps(r));
	}

	/**
	 * Has the same effect as clearCustomBoxes.
	 */
	public void resetCustomBoxes() {
		if (!customBoxes.isEmpty()) {
			customBoxes.clear();
			invalidate();
		}
	}

	public void setFrequencyRange(int startFrequency, int endFrequency) {
		setFrequencies(new IntRange(startFrequency, endFrequency));
	}

	/**
	 * A new drawable is built for each call, which drops any bounds set on the previous one.
	 */
	public void setSweepGradient(int startColor, int endColor) {
		sweepDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{startColor, endColor});
		invalidate();
	}

	/**
	 * Drawing order sets the layering: band lines, then sweep bars, then alert boxes over them,
	 * then labels on top.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Baseline along the bottom of plotRect, then a vertical tick at each end.
		canvas.drawLine(plotRect.left, plotRect.bottom, plotRect.right, plotRect.bottom, bandlinePaint);

		canvas.drawLine(plotRect.left, plotRect.top, plotRect.left, plotRect.bottom, bandlinePaint);
		canvas.drawLine(plotRect.right, plotRect.top, plotRect.right, plotRect.bottom, bandlinePaint);

		drawSweeps(canvas);
		drawCustomBoxes(canvas);
		drawLabels(canvas);
	}

	/**
	 * Honours an exact width. Otherwise it uses 200 px, capped by an AT_MOST limit. Height is
	 * exact if given, otherwise 20% of the width: a width of 200 gives a height of 40.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width;
		int height;

		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		if (widthSpecMode == MeasureSpec.EXACTLY) {
			width = widthSpecSize;
		} else if (widthSpecMode == MeasureSpec.AT_MOST) {
			width = Math.min(200, widthSpecSize);
		} else {
			width = 200;
		}

		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		if (heightSpecMode != MeasureSpec.EXACTLY) {
			if (heightSpecMode == MeasureSpec.AT_MOST) {
				height = Math.min((int)(((float)width) * 0.2f), heightSpecSize);
			} else {
				height = (int)(((float)width) * 0.2f);
			}
		} else {
			height = heightSpecSize;
		}

		setMeasuredDimension(width, height);
	}

	/**
	 * Plot geometry is rebuilt only when the size actually changes. With no padding, w = 200 and a
	 * stroke of 10, plotLeft is 10, plotRight is 180 and plotWidth is 170. The band sits from half
	 * the content height down by bandHeight. The sweep bar ends one stroke width above the band
	 * bottom and is 75% of bandHeight tall.
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw || h != oldh) {

			int contentWidth = w - getPaddingLeft() - getPaddingRight();
			int contentHeight = h - getPaddingTop() - getPaddingBottom();

			plotLeft = (int)(getPaddingLeft() + bandlinePaint.getStrokeWidth());
			plotRight = (int)((getPaddingLeft() + contentWidth) - (bandlinePaint.getStrokeWidth() * 2.0f));
			plotWidth = plotRight - plotLeft;
			plotRect.top = contentHeight * 0.5f;
			plotRect.bottom = plotRect.top + bandHeight;
			plotRect.left = getPaddingLeft() + (bandlinePaint.getStrokeWidth() * 0.5f);
			plotRect.right = (getPaddingLeft() + contentWidth) - bandlinePaint.getStrokeWidth();
			sweepBottom = (int)(plotRect.bottom - bandlinePaint.getStrokeWidth());
			sweepTop = (int)(sweepBottom - (((float)bandHeight) * 0.75f));
		}
	}

	/**
	 * Requests a new layout rather than only a redraw.
	 */
	public void setBandlineColor(int color) {
		if (bandlinePaint.getColor() != color) {
			bandlinePaint.setColor(color);
			requestLayout();
		}
	}

	public void setBandlineStoke(int width) {
		if (bandlinePaint.getStrokeWidth() != ((float)width)) {
			bandlinePaint.setStrokeWidth((float)width);
			requestLayout();
		}
	}

	public void setBoxRadius(float radius) {
		if (boxRadius != radius) {
			boxRadius = radius;
			invalidate();
		}
	}

	public void setBoxStrokeWidth(int width) {
		if (((float)width) != boxPaint.getStrokeWidth()) {
			boxPaint.setStrokeWidth((float)width);
			invalidate();
		}
	}

	public void setCustomBoxColor(int color) {
		if (customBoxColor != color) {
			customBoxColor = color;
			invalidate();
		}
	}

	/**
	 * The given profiles are copied into the view's own list. An equal list causes no redraw.
	 */
	public void setCustomBoxes(List<AlertProfile> boxProfiles) {
		if (!customBoxes.equals(boxProfiles)) {
			customBoxes.clear();
			customBoxes.addAll(boxProfiles);
			invalidate();
		}
	}

	public void setDefaultBoxColor(int color) {
		if (defaultBoxColor != color) {
			defaultBoxColor = color;
			invalidate();
		}
	}

	/**
	 * Updates the displayed range and rebuilds both labels. Each end is divided by 1000 and
	 * formatted with three decimals: a low of 5800 becomes "5.800 Ghz". The labels are laid out
	 * with the view's width at the time of the call.
	 */
	public void setFrequencies(IntRange range) {
		if (!frequencies.equals(range)) {
			frequencies.setFrom(range);
			String start = new StringBuilder(new DecimalFormat("##.000").format(((float)range.low) / 1000.0f)).append(" Ghz").toString();
			String end = new StringBuilder(new DecimalFormat("##.000").format(((float)range.high) / 1000.0f)).append(" Ghz").toString();
			endLabelWidth = (int)(textPaint.measureText(end));
			startLabel = TextLayouts.create(start, textPaint, getWidth());
			endLabel = TextLayouts.create(end, textPaint, getWidth());
			invalidate();
		}
	}

	/**
	 * The ranges are copied into the view's own list, so later changes to the caller's list do not
	 * show until this is called again.
	 */
	public void setSweepRanges(List<IntRange> ranges) {
		if (!sweeps.equals(ranges)) {
			sweeps.clear();
			sweeps.addAll(ranges);
			invalidate();
		}
	}

	public void setTextColor(int color) {
		if (textPaint.getColor() != color) {
			textPaint.setColor(color);
			invalidate();
		}
	}

	public void setTextSize(int size) {
		if (textPaint.getTextSize() != ((float)size)) {
			textPaint.setTextSize((float)size);
			invalidate();
		}
	}
}
