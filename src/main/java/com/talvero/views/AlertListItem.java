/*
 * Draws one alert row: a band label, a frequency label and an indicator icon aligned to the row's
 * right padding. Text placement depends on the orientation read in applyAttributes. In portrait,
 * the band label sits left and the frequency label is centred on the same line. In landscape, the
 * two labels are stacked in the upper and lower halves. setIndicator rebuilds the icon through
 * AlertDrawables, and onDraw uses the stored ArrowState and blink phase to decide whether the icon
 * is drawn and how opaque it is.
 */
package com.talvero.views;

import app.radar.model.Direction;

import display.AlertDrawables;
import app.ui.ArrowState;
import display.TextLayouts;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import app.styles.StyleableIds;

public class AlertListItem extends View {

	/**
	 * Empty initial labels make setBandLabel and setFrequencyLabel build a layout on the first
	 * value that differs from them.
	 */
	public CharSequence bandLabel = "";
	public CharSequence frequencyLabel = "";
	
	public Layout bandLayout;
	public Layout frequencyLayout;
	
	public int textPadding;
	/**
	 * Height of one text line at the current size, kept up to date by setTextSize and used to
	 * centre the labels vertically.
	 */
	public int textHeight;
	public int iconWidth;
	public int iconHeight;
	

	public Drawable icon;
	public Rect iconBounds;

	public int intensity = 0;
	public ArrowState state = ArrowState.OFF;
	public int fadeAlpha = 255;
	public boolean blinkOn;
	
	public Direction level = Direction.Invalid;
	
	public int variant = 0;
	
	/**
	 * Read from the configuration in applyAttributes, and nothing else in this class updates it.
	 */
	public boolean portrait = true;
	
	public TextPaint bandPaint;
	public TextPaint frequencyPaint;
	
	public AlertListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		applyAttributes(attrs, 0);
	}

	public final void applyAttributes(AttributeSet attrs, int defStyle) {
		
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();

		final boolean portrait = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		this.portrait = portrait;
		
		// The icon is 70 by 50 dp converted to pixels; at density 2 that is 140 by 100 px.
		final int iconWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, metrics);
		this.iconWidth = iconWidth;
		final int iconHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, metrics);
		this.iconHeight = iconHeight;
		Rect iconBounds = new Rect();
		this.iconBounds = iconBounds;
		
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableIds.alertListItemAttrs, defStyle, 0);
		
		int defaultTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, metrics);
		int defaultPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
		
		String bandText = typedArray.getString(0);
		String frequencyText = typedArray.getString(3);
		int textSize = typedArray.getDimensionPixelSize(6, defaultTextSize);
		int textPadding = (int) typedArray.getDimension(5, defaultPadding);
		int textColor = typedArray.getColor(1, 0xFFFFFFFF);
		int frequencyColor = typedArray.getColor(2, 0xFFFFFFFF);

		typedArray.recycle();

		// Both paints must exist before the setters below run, because those setters read and
		// write them.
		TextPaint bandPaint = this.bandPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		bandPaint.density = resources.getDisplayMetrics().density;
		bandPaint.setTextAlign(Paint.Align.LEFT);
		
		TextPaint framePaint = frequencyPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		framePaint.density = resources.getDisplayMetrics().density;		
		framePaint.setTextAlign(Paint.Align.LEFT);
		
		// setTextSize runs before the label setters, so the label layouts are built with the
		// configured text size.
		setBandTextColor(textColor);
		setFrequencyTextColor(frequencyColor);
		setTextPadding(textPadding);
		setTextSize(textSize);
		// A null label from an unset attribute differs from the empty initial label, so
		// updateLayout then receives null.
		setBandLabel(bandText);
		setFrequencyLabel(frequencyText);		
	}
	
	/**
	 * Updates the indicator and rebuilds its icon when any of the values changed.
	 */
	public void setIndicator(Direction level, ArrowState state, int intensity, int variant, int fadeAlpha) {
		
		// The icon is rebuilt and redrawn only when at least one of the five values differs, so
		// identical repeated calls do nothing.
		if (this.intensity != intensity ||
				this.state != state ||
				this.level != level ||
				this.variant != variant ||
				this.fadeAlpha != fadeAlpha){
			
			this.intensity = intensity;
			this.state = state;
			this.level = level;
			this.variant = variant;
			this.fadeAlpha = fadeAlpha;
			// The icon is built from level, intensity, state and variant. fadeAlpha is not passed
			// here; it is applied at draw time instead.
			this.icon = AlertDrawables.createIcon(getResources(), this.level, this.intensity, this.state, variant);
			
			invalidate();
		}		
	}
	
	
	public final void drawPortrait(Canvas canvas) {
		
		canvas.save();
		int x = getPaddingLeft();
		// The shift halves the value: a height of 60 with textHeight 14 gives y = 23. bandLayout
		// must already exist.
		float y = (getHeight() - textHeight) >> 1;
		
		canvas.translate(x, y);
		bandLayout.draw(canvas);
		canvas.restore();
		
		canvas.save();
		// The cast applies before the shift, so a 300 px row with an 80 px line gives x = 110.
		// This centres the frequency label across the full width, ignoring padding.
		x = (int) (getWidth() - frequencyLayout.getLineWidth(0)) >> 1;
		y = (getHeight() - textHeight) >> 1;

		canvas.translate(x, y);
		frequencyLayout.draw(canvas);
		canvas.restore();
		
	}
	
	
	
	public final void drawLandscape(Canvas canvas) {
		
		int textHeight = this.textHeight;
		
		canvas.save();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Here x holds the vertical offset and y the horizontal one. Because >> binds looser than
		// +, the whole sum, top padding included, is halved: content height 80, no padding and
		// textHeight 14 give (0 + 40 - 14) >> 1 = 13.
		int x = getPaddingTop() + ((height >> 1) - textHeight) >> 1;
		int y = getPaddingLeft();
		
		canvas.translate(y, x);
		
		bandLayout.draw(canvas);

		y = height >> 1;
		// Moving down by half the content height puts the frequency label in the lower half at the
		// same relative offset, for example 13 + 40 = 53.
		canvas.translate(0, y);

		frequencyLayout.draw(canvas);
		
		canvas.restore();
		
	}
	

	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Labels draw first, so the icon paints over any text it overlaps.
		if (portrait){
			drawPortrait(canvas);
		} else {
			drawLandscape(canvas);
		}
		
		ArrowState state = this.state;
		
		if (state == ArrowState.OFF){
			return;
		}
		
		// Blinking icons are hidden during the off phase; every other state except OFF draws
		// regardless of blinkOn.
		if (blinkOn == false && state == ArrowState.BLINKING){
			return;
		}
		
		Drawable marker = icon;
		if (marker == null){
			return;
		}
		
		// Alpha is set on every draw, so the opacity always follows the current state: fadeAlpha
		// for FADING and full opacity otherwise.
		if (state == ArrowState.FADING){
			marker.setAlpha(fadeAlpha);
		} else {
			marker.setAlpha(0xff);
		}
		
		marker.setBounds(iconBounds);
		marker.draw(canvas);
		
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		int iconWidth = this.iconWidth;
		int iconHeight = this.iconHeight;
		
		// The icon hugs the right padding and is centred on the full height. For example, width
		// 400, right padding 10, a 70 by 50 icon and height 60 give left 320, right 390, top 5 and
		// bottom 55.
		int right = getWidth() - getPaddingRight();
		int left = right - iconWidth;
		int top = (getHeight() - iconHeight) >> 1;
		int bottom = top + iconHeight;

		Rect iconBounds = this.iconBounds;
		iconBounds.set(left, top, right, bottom);

	}

	/**
	 * @param bandLabel the bandLabel to set
	 */
	public void setBandLabel(CharSequence bandLabel) {

		// TextUtils.equals treats two nulls as equal, so only a real change rebuilds the layout.
		// The previous layout and the current width are passed to updateLayout.
		if (!TextUtils.equals(this.bandLabel, bandLabel)){
			this.bandLabel = bandLabel;
			
			final Layout oldLayout = this.bandLayout;
			final TextPaint paint = this.bandPaint;

			bandLayout = TextLayouts.updateLayout(bandLabel, getWidth(), paint, oldLayout);
			
			invalidate();
		}
	}

	/**
	 * @param frequencyLabel the frequencyLabel to set
	 */
	public void setFrequencyLabel(CharSequence frequencyLabel) {
		if (!TextUtils.equals(this.frequencyLabel, frequencyLabel)){
			this.frequencyLabel = frequencyLabel;

			final Layout oldLayout = this.frequencyLayout;
			final TextPaint paint = this.frequencyPaint;
			frequencyLayout = TextLayouts.updateLayout(frequencyLabel, getWidth(), paint, oldLayout);
			
			invalidate();
		}		
	}


	/**
	 * @param color the color to set
	 */
	public void setBandTextColor(int color) {
		final TextPaint bandPaint = this.bandPaint; 		
		if (bandPaint.getColor() != color){
			bandPaint.setColor(color);
			invalidate();
		}		
	}

	/**
	 * @param color the color to set
	 */
	public void setFrequencyTextColor(int color) {
		final TextPaint framePaint = frequencyPaint; 		
		if (framePaint.getColor() != color){
			framePaint.setColor(color);
			invalidate();
		}		
	}

	/**
	 * @param textPadding the textPadding to set
	 */
	public void setTextPadding(int textPadding) {
		if (this.textPadding != textPadding) {
			this.textPadding = textPadding;
			invalidate();
		}
	}

	/**
	 * @param textSize the textSize to set
	 */
	public void setTextSize(float textSize) {
		// Only bandPaint is compared, but both paints take the new size together here.
		if (bandPaint.getTextSize() != textSize){

			bandPaint.setTextSize(textSize);
			frequencyPaint.setTextSize(textSize);

			final Paint bandPaint = this.bandPaint;
			Paint.FontMetrics fm = bandPaint.getFontMetrics();
			
			// Ascent is negative, so this is the full line height: ascent -11.1 and descent 2.9
			// give 14.
			textHeight = (int) (fm.descent - fm.ascent);
			
			invalidate();

		}
	}



	public void setBlinkOn(boolean blinkOn){
		if (this.blinkOn != blinkOn){
			this.blinkOn = blinkOn;
			invalidate();
		}
	}

	
}
