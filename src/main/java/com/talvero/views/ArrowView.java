/*
 * Draws three direction arrows, front, side and rear, stacked top to bottom, each as an on or off
 * bitmap stretched into its own rectangle. The bitmaps are decoded once in applyAttributes and the
 * rectangles are computed in onSizeChanged. Each arrow's ArrowState, set through its own setter,
 * combines with the blink phase to pick which bitmap onDraw uses.
 */
package com.talvero.views;

import com.talvero.R;
import app.ui.ArrowState;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.styles.StyleableIds;

public class ArrowView extends View {

	/**
	 * Indices into arrowStates, onBitmaps, offBitmaps and arrowBounds. The state setters use the
	 * literal values 0, 1 and 2 for the same slots.
	 */
	private static final int FRONT_ARROW_INDEX = 0;
	private static final int SIDE_ARROW_INDEX = 1;
	private static final int REAR_ARROW_INDEX = 2;

	public ArrowState[] arrowStates;

	public Paint paint;
	public Bitmap[] onBitmaps;
	public Bitmap[] offBitmaps;
	public Rect[] arrowBounds;

	public int spacing;
	
	public boolean blinkOn;

	public ArrowView(Context context, AttributeSet attrs){
		super(context, attrs);
		
		// Allocated before applyAttributes, which fills every slot with OFF.
		arrowStates = new ArrowState[3];
		
		applyAttributes(attrs, 0);
	}
	
	public final void applyAttributes(AttributeSet attrs, int defStyle) {
		
		final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableIds.arrowViewAttrs, defStyle, 0);
		int spacing = typedArray.getDimensionPixelSize(0, 0);
		typedArray.recycle();

		setSpacing(spacing);
		
		final ArrowState[] arrowStates = this.arrowStates;
		final int length = arrowStates.length;
		
		for (int i = 0; i < length; ++i){
			arrowStates[i] = ArrowState.OFF;
		}

		final Paint paint = this.paint = new Paint();
		paint.setAntiAlias(false);
		paint.setDither(false);
		// Bitmaps are scaled into their destination rectangles, so filtering smooths the stretch.
		paint.setFilterBitmap(true);

		onBitmaps = new Bitmap[3];
		offBitmaps = new Bitmap[3];
		
		arrowBounds = new Rect[3];

		final Resources resources = getResources();
		final Bitmap[] onBitmaps = this.onBitmaps;
		final Bitmap[] offBitmaps = this.offBitmaps;		
		
		onBitmaps[FRONT_ARROW_INDEX] = BitmapFactory.decodeResource(resources, R.drawable.front_arrow_on);
		onBitmaps[SIDE_ARROW_INDEX] = BitmapFactory.decodeResource(resources, R.drawable.side_arrow_on);
		onBitmaps[REAR_ARROW_INDEX] = BitmapFactory.decodeResource(resources, R.drawable.rear_arrow_on);
		
		offBitmaps[FRONT_ARROW_INDEX] = BitmapFactory.decodeResource(resources, R.drawable.front_arrow_off);
		offBitmaps[SIDE_ARROW_INDEX] = BitmapFactory.decodeResource(resources, R.drawable.side_arrow_off);
		offBitmaps[REAR_ARROW_INDEX] = BitmapFactory.decodeResource(resources, R.drawable.rear_arrow_off);
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	public void onDraw(Canvas canvas) {
		final ArrowState[] arrowStates = this.arrowStates;
		final Rect[] arrowBounds = this.arrowBounds;
		
		final int length = arrowStates.length;

		final Paint paint = this.paint;

		final Bitmap[] onBitmaps = this.onBitmaps;
		final Bitmap[] offBitmaps = this.offBitmaps;
		
		boolean blinkOn = this.blinkOn;
		
		for (int i = 0; i < length; ++i){
			
			ArrowState state = arrowStates[i];
			Rect bounds = arrowBounds[i];

			// Only OFF, or BLINKING during the off phase, shows the off bitmap; every other state,
			// FADING included, draws the on bitmap.
			if (state == ArrowState.OFF || (state == ArrowState.BLINKING & !blinkOn)){
				canvas.drawBitmap(offBitmaps[i], null, bounds, paint);
			} else {
				canvas.drawBitmap(onBitmaps[i], null, bounds, paint);
			}

		}
		
	}

	
	
	
	/* (non-Javadoc)
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);
		
		
		// Heights are fractions of the full view height h, not of the padded area. The three
		// fractions add up to h, so the top padding and the two spacings are added beyond it.
		float height = h;
		
		int left = getPaddingLeft();
		int right = w - getPaddingRight();
		int top = getPaddingTop();

		arrowBounds[FRONT_ARROW_INDEX] = new Rect(
				left, 
				top, 
				right, 
				(int) (height * 0.52014655f) + top);

		// Each arrow starts below the previous one plus the spacing. With h 200, top padding 0 and
		// spacing 4, this gives front 0..104, side 108..154 and rear 158..207.
		top += arrowBounds[FRONT_ARROW_INDEX].height() + spacing;
		
		arrowBounds[SIDE_ARROW_INDEX] = new Rect(left, top, right, (int) (height * 0.23443224f) + top);
		
		top += arrowBounds[1].height() + spacing;
		
		arrowBounds[REAR_ARROW_INDEX] = new Rect(left, top, right, (int) (height * 0.24542125f) + top);
	}

	/**
	 * @param on the blink phase to set
	 */
	public void setBlinkOn(boolean on) {
		if (blinkOn != on){
			blinkOn = on;

			invalidate();
		}
	}

	/**
	 * @param state the state to set
	 */
	public void setRearArrow(ArrowState state) {
		
		final ArrowState[] arrowStates = this.arrowStates;
		
		if (arrowStates[2] != state){
			arrowStates[2] = state;
			
			invalidate();
		}
		
	}

	/**
	 * @param state the state to set
	 */
	public void setSideArrow(ArrowState state) {
		final ArrowState[] arrowStates = this.arrowStates;
		
		if (arrowStates[1] != state){
			arrowStates[1] = state;
			
			invalidate();
		}
		
	}


	/**
	 * @param state the state to set
	 */
	public void setFrontArrow(ArrowState state) {
		final ArrowState[] arrowStates = this.arrowStates;
		
		if (arrowStates[0] != state){
			arrowStates[0] = state;
			
			invalidate();
		}
		
	}

	/**
	 * @param spacing the spacing to set
	 */
	public void setSpacing(int spacing) {
		if (this.spacing != spacing){
			this.spacing = spacing;
			// Spacing affects only the rectangles built when the size is laid out, so a layout
			// pass is requested instead of a plain redraw.
			requestLayout();
		}
	}
	
	
	
}
