/*
 * Draws alert markers over a frequency range drawn by the parent class, plus an optional band
 * caption in the top-left corner. Callers pass marker lists to setAlerts and toggle the blink
 * phase with setBlinkOn. onDraw centres each marker's icon on the x that frequencyToX gives for
 * its frequency. The marker size comes from the content height in onSizeChanged.
 */
package com.talvero.views;

import display.AlertMarker;
import display.TextLayouts;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

import app.styles.StyleableIds;

public class AlertFrequencyRangeView extends FrequencyRangeView {

	public TextPaint bandTextPaint;

	public Layout bandTextLayout;

	public Rect arrowBounds;
	/**
	 * Raw list whose elements onDraw casts to AlertMarker, so storing any other type fails with a
	 * ClassCastException at draw time.
	 */
	public List alerts;

	/**
	 * Blink phase. When false, markers flagged as blinking are skipped in onDraw, while
	 * non-blinking markers draw in both phases.
	 */
	public boolean blinkOn;

	public AlertFrequencyRangeView(Context context, AttributeSet attrs){
		super(context, attrs);
		
		applyAttributes(attrs, 0);
	}
	
	@Override
	public void drawLabels(Canvas canvas) {
		canvas.save();
		canvas.translate(getPaddingLeft(), 0);
		if (bandTextLayout != null) {
			// The backing rectangle, filled with the inherited labelPaint, covers the first line's
			// width and height. It is drawn before the text so the caption sits on top of it.
			canvas.drawRect(0, 0, bandTextLayout.getLineWidth(0), bandTextLayout.getLineBottom(0), labelPaint);
			bandTextLayout.draw(canvas);
		}
		canvas.restore();
		
		// The canvas is restored before the parent's labels draw, so the padding shift applies
		// only to the band caption.
		super.drawLabels(canvas);		
	}

	public Rect getArrowBounds(){
		return arrowBounds;
	}

	public void clearAlerts(){
		if (alerts.isEmpty() == false){
			alerts.clear();
			invalidate();
		}
	}

	public final void applyAttributes(AttributeSet attrs, int defStyle) {
		
		alerts = new ArrayList();
		// Initial marker size, used until onSizeChanged replaces it with 1.4 times the content
		// height by the content height.
		arrowBounds = new Rect(0, 0, 87, 62);
		
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		
		
		bandTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		bandTextPaint.density = metrics.density;
		bandTextPaint.setColor(Color.WHITE);
		
		TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, StyleableIds.alertFrequencyRangeViewAttrs, defStyle, 0);
		int N = typedArray.getIndexCount();
		int textSize = -1;
		int textColor = Color.WHITE;
		String bandText = null;
		// Only attributes present in the XML are visited, and each case keys on the styleable
		// index. Anything left unset keeps the defaults above.
		for (int i = 0; i < N; ++i){
			int attr = typedArray.getIndex(i);
			switch (attr){
			case 0: textColor = typedArray.getColor(attr, textColor); break;
			case 1: textSize = typedArray.getDimensionPixelSize(attr, textSize); break;
			case 2: bandText = typedArray.getString(attr); break;
			}
		}
		typedArray.recycle();
		
		// -1 means no size was given, so the paint keeps its default text size.
		if (textSize != -1){
			setBandTextsize(textSize);
		}
		
		if (textColor != -1){
			setBandTextColor(textColor);
		}
		
		if (bandText != null){
			setBandText(bandText);
		}			
	}

	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (alerts.isEmpty()){
			return;
		}

		final Rect arrowBounds = this.arrowBounds;
		// dx is half the marker width and is used to centre each icon on its frequency's x.
		final int dx = arrowBounds.centerX();
		
		final int count = alerts.size();
		for (int i = 0; i < count; ++i){
			AlertMarker alert = (AlertMarker) alerts.get(i);
			if ((alert.blinking == false) || (blinkOn)){
				// With a content height of 40, the marker is 56 by 40 and dx is 28. A frequency
				// mapped to x = 100 then yields bounds 72..128, spanning y from 0 to 40.
				int start = frequencyToX(alert.frequency);
				int translation = start - dx;
				int end = translation + arrowBounds.width();

				Drawable marker = alert.icon;
				marker.setBounds(translation, arrowBounds.top, end, arrowBounds.bottom);
				marker.draw(canvas);
			}
		}		
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		int height = h - (getPaddingTop() + getPaddingBottom());
		final Rect arrowBounds = this.arrowBounds;
		// Width is 1.4 times height, truncated: a 50 px tall content area gives 70 by 50. The
		// rectangle starts at y = 0.
		arrowBounds.set(0, 0, (int) (height * 1.4f), height);		
	}

	public void setAlerts(List<AlertMarker> alertMarkers){
		final List alerts = this.alerts;
		boolean wasEmpty = alerts.isEmpty();
		alerts.clear();
		// Only the elements are copied into the view's own list, so later changes to the caller's
		// list do not alter what is drawn.
		alerts.addAll(alertMarkers);
		
		// The redraw is skipped only when both the old and the new lists are empty.
		if (alertMarkers.isEmpty() == false || wasEmpty == false){
			invalidate();
		}
	}

	public void setBandText(String text){
		// The layout is built for the view's width at the time of the call.
		final Layout layout = TextLayouts.createLayout(text, bandTextPaint, getWidth());
		bandTextLayout = layout;
		
		invalidate();		
	}

	public void setBandTextColor(int color){
		if (bandTextPaint.getColor() != color){
			bandTextPaint.setColor(color);
			
			invalidate();
		}			
	}

	public void setBandTextsize(float textSize){
		if (bandTextPaint.getTextSize() != textSize){
			bandTextPaint.setTextSize(textSize);

			invalidate();
		}
	}


	public void setBlinkOn(boolean on){
		if (blinkOn != on){
			blinkOn = on;
			// Flipping the phase with no alerts shown changes nothing visible, so no redraw is
			// requested.
			if (alerts.isEmpty() == false){
				invalidate();
			}
		}
	}
	
	
}
