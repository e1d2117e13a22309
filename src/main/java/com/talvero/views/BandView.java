/*
 * Draws a column of four band rows, L, Ka, K and X, each an on or off arrow icon followed by its
 * text label. The text size drives the label layouts built by createLabelLayouts, whose measured
 * width and height feed onMeasure and the vertical centring in onDraw. Spacing and size setters
 * request a new layout, while state and colour setters only redraw. Each row's ArrowState, set
 * through its own setter, combines with the blink phase to pick the icon bitmap.
 */
package com.talvero.views;

import com.talvero.R;
import app.ui.ArrowState;
import display.TextLayouts;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.styles.StyleableIds;

public class BandView extends View {

	/**
	 * Row order: the index constants below address this array, states and labelLayouts alike.
	 */
	public static final String[] bandNames = new String[]{"L", "Ka", "K", "X"};
	private static final int LASER_INDEX = 0;
	private static final int KA_INDEX = 1;
	private static final int K_INDEX = 2;
	private static final int X_INDEX = 3;
	
	public int rowSpacing;
	public int columnSpacing;
	public ArrowState[] states;

	/**
	 * Square icon edge in pixels, 20 dp, which is also the row height used by onMeasure and
	 * onDraw.
	 */
	public int iconSize;

	public Bitmap activeBitmap;
	public Bitmap inactiveBitmap;
	/**
	 * Width of the Ka label's first line and height of the L label, both set by
	 * createLabelLayouts.
	 */
	public float labelWidth;
	public float labelHeight;

	public TextPaint textPaint;

	public Layout[] labelLayouts;

	public boolean blinkOn;

	/**
	 * Stays at the origin; onDraw moves the canvas for each row instead of moving this rectangle.
	 */
	public Rect iconBounds;

	public BandView(Context context, AttributeSet attrs){
		super(context, attrs);
		
		states = new ArrowState[4];
		
		applyAttributes(attrs, 0);
	}
	
	public final void applyAttributes(AttributeSet attrs, int defStyle) {
		
		
		// states must already have been allocated by the constructor.
		for (int i = 0; i < 4; ++i){
			states[i] = ArrowState.OFF;
		}
		
		Resources r = getResources();

		Bitmap activeBitmap = BitmapFactory.decodeResource(r, R.drawable.band_arrow_on);
		this.activeBitmap = activeBitmap;
		Bitmap inactiveBitmap = BitmapFactory.decodeResource(r, R.drawable.band_arrow_off);
		this.inactiveBitmap = inactiveBitmap;

		int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());
		this.iconSize = iconSize;
		
		Rect iconBounds = new Rect(0, 0, iconSize, iconSize);
		this.iconBounds = iconBounds;
		
		TextPaint paint = new TextPaint();
		paint.setFlags(TextPaint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.LEFT);
		this.textPaint = paint;
		
		
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableIds.bandViewAttrs, defStyle, 0);
		
		final int defRowSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics());
		int rowSpacing = defRowSpacing;
		final int defColumnSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics());
		int columnSpacing = defColumnSpacing;
		int textColor = 0xFFFFFFFF;
		float defaultSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, r.getDisplayMetrics());
		float textSize = defaultSize;

		// Without a typed array, the defaults above stand: 12 sp white text and 2 dp spacing in
		// both directions.
		if (typedArray != null){
		
			textSize = typedArray.getDimension(1, defaultSize);
			textColor = typedArray.getColor(2, 0xFFFFFFFF);
			rowSpacing = typedArray.getDimensionPixelSize(3, defRowSpacing);
			columnSpacing = typedArray.getDimensionPixelSize(0, defColumnSpacing);
			
			typedArray.recycle();
		}
		
		setTextColor(textColor);
		// setTextSize rebuilds the label layouts only when the size differs from the paint's
		// current size.
		setTextSize(textSize);
		setHorizontalSpacing(columnSpacing);
		setVerticalSpacing(rowSpacing);		
	}
	

	/**
	 * EXACTLY returns the spec size, AT_MOST returns the smallest of desired, spec and constraint,
	 * and UNSPECIFIED ignores the spec size. For example, AT_MOST 50 with desired 86 and
	 * constraint Integer.MAX_VALUE gives 50.
	 */
	public final int measureSize(int measureSpec, int desiredSize, int constraint){
		int specSize = MeasureSpec.getSize(measureSpec);
		int specMode = MeasureSpec.getMode(measureSpec);
		
		int size;
		
		if (specMode == MeasureSpec.EXACTLY){
			size = specSize;
		} else {
			if (specMode == MeasureSpec.AT_MOST){
				size = Math.min(Math.min(desiredSize, specSize), constraint);
			} else {
				size = Math.min(desiredSize, constraint);
			}
		}
		
		return size;
	}
	
	
	

	public final void createLabelLayouts() {
		Layout[] labelLayouts = this.labelLayouts;
		final TextPaint textPaint = this.textPaint;
		final int width = getWidth();
		
		// The array is allocated once, and its layouts are replaced on each call, all built for
		// the current width.
		if (labelLayouts == null){
			labelLayouts = this.labelLayouts = new Layout[bandNames.length]; 
		}
		
		for (int i = 0; i < bandNames.length; ++i){
			final String bandName = bandNames[i];
			labelLayouts[i] = TextLayouts.createLayout(bandName, textPaint, width);
		}
		
		// Reading indices 1 and 0 requires bandNames to keep at least two entries.
		labelWidth = labelLayouts[KA_INDEX].getLineWidth(0);
		labelHeight = labelLayouts[LASER_INDEX].getHeight();
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	public void onDraw(Canvas canvas) {

		final int iconSize = this.iconSize;

		// Labels start to the right of the icon plus the column spacing and are centred vertically
		// on it: an icon of 20 with labelHeight 14 gives textY 3.
		int textX = iconSize + columnSpacing;
		int textY = (int) ((iconSize - labelHeight) * 0.5f);

		int deltaY = iconSize + rowSpacing;

		final ArrowState[] states = this.states;
		
		// labelLayouts must already be built here. The loop runs once per label and reads states
		// at the same index.
		for (int i = 0; i < labelLayouts.length; ++i){
			final ArrowState state = states[i];
			
			if (state == ArrowState.OFF || (state == ArrowState.BLINKING && !blinkOn)){
				canvas.drawBitmap(inactiveBitmap, null, iconBounds, null);
			} else {
				canvas.drawBitmap(activeBitmap, null, iconBounds, null);
			}
			
			canvas.save();
			canvas.translate(textX, textY);
			labelLayouts[i].draw(canvas);
			canvas.restore();

			// The translation builds up across iterations with no restore, so an icon of 20 and a
			// row spacing of 2 put the rows at y = 0, 22, 44 and 66.
			canvas.translate(0, deltaY);
		}
		
	}


	/* (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int desiredWidth, desiredHeight;
		int widthMode, heightMode;
		desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
		desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		widthMode = MeasureSpec.getMode(widthMeasureSpec);
		heightMode = MeasureSpec.getMode(heightMeasureSpec);

		
		if (widthMode != MeasureSpec.EXACTLY){
			// Desired width is the icon, the gap and the Ka label width, for example 20 + 2 + 30 =
			// 52.
			desiredWidth = (int) (iconSize + columnSpacing + labelWidth);
			desiredWidth = measureSize(widthMeasureSpec, desiredWidth, Integer.MAX_VALUE);
		}

		if (heightMode != MeasureSpec.EXACTLY){
			int height = 0;
			
			// Row spacing falls only between rows: four rows of 20 with spacing 2 need 4 × 20 + 3
			// × 2 = 86.
			for (int i = 0; i < labelLayouts.length; ++i){
				height += iconSize;
				if (i < labelLayouts.length - 1){
					height += rowSpacing;
				}
			}
			
			desiredHeight = measureSize(heightMeasureSpec, height, Integer.MAX_VALUE);
		}
		
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredWidth, widthMode);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(desiredHeight, heightMode);
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
		
	}

	/**
	 * @param blinkOn the blinkOn to set
	 */
	public void setBlinkOn(boolean blinkOn) {
		if (this.blinkOn != blinkOn){
			this.blinkOn = blinkOn;
			invalidate();
		}
	}

	/**
	 * @param columnSpacing the columnSpacing to set
	 */
	public void setHorizontalSpacing(int columnSpacing) {
		if (this.columnSpacing != columnSpacing){
			this.columnSpacing = columnSpacing;
			// Column spacing feeds the desired width, so a layout pass is requested.
			requestLayout();
		}
	}

	/**
	 * @param state the state to set
	 */
	public void setKState(ArrowState state) {
		final ArrowState[] states = this.states;
		
		if (states[K_INDEX] != state){
			states[K_INDEX] = state;
			invalidate();
		}
	}

	
	/**
	 * @param state the state to set
	 */
	public void setKaState(ArrowState state) {
		final ArrowState[] states = this.states;
		
		if (states[KA_INDEX] != state){
			states[KA_INDEX] = state;
			invalidate();
		}		
	}

	/**
	 * @param state the state to set
	 */
	public void setLaserState(ArrowState state) {
		final ArrowState[] states = this.states;
		
		if (states[LASER_INDEX] != state){
			states[LASER_INDEX] = state;
			invalidate();
		}
	}

	/**
	 * @param color the color to set
	 */
	public void setTextColor(int color) {
		final TextPaint textPaint = this.textPaint;
		if (textPaint.getColor() != color){
			textPaint.setColor(color);
			invalidate();
		}
	}

	/**
	 * @param textSize the textSize to set
	 */
	public void setTextSize(float textSize) {
		final TextPaint textPaint = this.textPaint;
		if (textPaint.getTextSize() != textSize){
			textPaint.setTextSize(textSize);

			createLabelLayouts();
			// The text size changes the label width and height that onMeasure uses, so layout is
			// requested after the layouts are rebuilt.
			requestLayout();
		}
	}

	/**
	 * @param rowSpacing the rowSpacing to set
	 */
	public void setVerticalSpacing(int rowSpacing) {
		if (this.rowSpacing != rowSpacing){
			this.rowSpacing = rowSpacing;
			requestLayout();
		}
	}

	/**
	 * @param state the state to set
	 */
	public void setXState(ArrowState state) {
		final ArrowState[] states = this.states;
		
		if (states[X_INDEX] != state){
			states[X_INDEX] = state;
			invalidate();
		}
	}
	
	
	
}
