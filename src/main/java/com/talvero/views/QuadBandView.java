/*
 * Draws a radar-style display of three stacked arrow bands plus a side or bottom panel holding a
 * band label (an image or text) and a numeric count. Bands are indexed 0, 1 and 2, which
 * updateState maps to Direction Front, Side and Rear, and each band has three small indicator
 * rects. init reads XML attributes and loads every drawable, onSizeChanged picks a text size and
 * calls layoutSegments to compute all rects, and onDraw paints from those rects, the per-band
 * ChannelState objects and blinkOn. The rects stay empty until onSizeChanged has run, and most
 * setters redraw or relayout only when a value actually changes.
 */
package com.talvero.views;

import com.talvero.R;
import app.radar.model.Direction;

import app.alerts2.ChannelState;

import app.io.RadarUtils;

import app.styles.StyleableIds;

import display.AlertDrawables;
import app.ui.ArrowState;
import display.TextLayouts;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class QuadBandView extends View {
	
	/**
	 * Fills displayRect, panelRect and separatorRect; setBackgroundColor compares against its
	 * color instead of using the View background.
	 */
	public Paint backgroundPaint;
	
	/**
	 * Inner padding used by layoutSegments inside displayRect and, in portrait, by the label
	 * rects; set through setPaddingRect so that a change requests layout.
	 */
	public Rect padding;
	
	/**
	 * displayRect holds the three arrow bands; panelRect holds the labels; separatorRect is only
	 * drawn in landscape and is emptied in portrait.
	 */
	public Rect displayRect;
	public Rect panelRect;
	public Rect separatorRect;

	/**
	 * The band text is vertically centered here; in landscape its height also sizes dotRect and
	 * bottomLabelRect.
	 */
	public Rect topLabelRect;

	/**
	 * Bounds for bandImage, which is drawn instead of the band text whenever it is set.
	 */
	public Rect dotRect;

	/**
	 * The count text is vertically centered here.
	 */
	public Rect bottomLabelRect;
	
	/**
	 * One rect per band; every per-band drawable is stretched to fill it.
	 */
	public Rect[] bandRects = new Rect[3];
	/**
	 * Three indicator rects per band: band i uses 3i for high, 3i+1 for mid and 3i+2 for low.
	 */
	public Rect[] segmentRects = new Rect[9];
	
	/**
	 * Vertical gap between bands; layoutSegments subtracts it twice from the usable height.
	 */
	public int arrowSpacing;
	/**
	 * Width kept free to the right of the band column, 10 dp by default.
	 */
	public int horizontalGap;

	/**
	 * frameImages and baseImages are fixed per band; segmentImages and activeImages are picked by
	 * updateState.
	 */
	public Drawable[] frameImages = new Drawable[3];
	public Drawable[] segmentImages = new Drawable[3];
	public Drawable[] baseImages = new Drawable[3];
	public Drawable[] activeImages = new Drawable[3];
	/**
	 * Unlike the per-band arrays, these two are indexed high, mid, low and are shared by all three
	 * bands.
	 */
	public Drawable[] fadingSegmentImages = new Drawable[3];
	public Drawable[] offSegmentImages = new Drawable[3];

	/**
	 * Candidate pools from which updateState fills activeImages.
	 */
	public Drawable[] normalImages = new Drawable[3];
	public Drawable[] litImages = new Drawable[3];
	public Drawable[] fadingImages = new Drawable[3];
	
	/**
	 * Shared by bandLayout and countLayout, and also used to measure label widths during layout.
	 */
	public TextPaint textPaint;
	public String bandText = "";
	public Drawable bandImage;
	public Layout bandLayout;

	/**
	 * Kept within 0..8 by setCount; 0 is shown as no text.
	 */
	public int count;

	public Layout countLayout;

	/**
	 * Per-band state held by the view; updateState calls copyFrom on these instances instead of
	 * storing the caller's object.
	 */
	public ChannelState[] states = new ChannelState[3];

	/**
	 * Blink phase: elements in the BLINKING state are drawn only while this is true.
	 */
	public boolean blinkOn = true;
	
	/**
	 * Inflation constructor; runs init with no default style.
	 */
	public QuadBandView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	/**
	 * The band image takes precedence over the band text; the count is drawn independently below
	 * it.
	 */
	public void drawText(Canvas canvas) {

		canvas.save();
		
		if (bandImage != null) {
			
			bandImage.setBounds(dotRect);
			bandImage.draw(canvas);
			
		} else if (bandLayout != null) {
			
			// Halving the spare height centers the text, e.g. a 100 px label and a 60 px layout
			// give an offset of 20.
			int offset = (topLabelRect.height() - bandLayout.getHeight()) >> 1;
			
			int x = topLabelRect.left;
			int y = topLabelRect.top + offset;
			
		    canvas.translate(x,y);
		    bandLayout.draw(canvas);
		}

	    // Restoring undoes the translate, so the count's own translate starts from the original
	    // origin.
	    canvas.restore();
		
	    if (countLayout != null) {
			
			canvas.save();
			
			int offset = (bottomLabelRect.height() - countLayout.getHeight()) >> 1;
			
			int x = bottomLabelRect.left;
			int y = bottomLabelRect.top + offset;
			
		    canvas.translate(x,y);
		    countLayout.draw(canvas);
		
		    canvas.restore();
	    }
	}

	/**
	 * Resolves the resource through the context and delegates to the Drawable overload.
	 */
	public void setBandImage(int resId)
	{
		Drawable drawable = getContext().getDrawable(resId);
		
		setBandImage(drawable);
	}
	
	public void setBandImage(Drawable drawable)
	{
		// Reference comparison, so passing the same instance again skips the redraw; no layout is
		// requested because dotRect does not depend on the image.
		if (bandImage != drawable) {
			
			bandImage = drawable;
			
			invalidate();
		}
	}
	
	/**
	 * Setup order matters: paints and rects must exist before the attribute setters run, and the
	 * text size must be set before setBand builds a layout.
	 */
	public final void init(AttributeSet attrs, int defStyle) {
		
		Resources res = getResources();
		
		// Set up the background paint and a default TextPaint object
		backgroundPaint = new Paint();
		backgroundPaint.setColor(Color.parseColor("#FF0C0C0C"));
		
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		
		DisplayMetrics metrics = res.getDisplayMetrics();
		
		textPaint.density = metrics.density;
		
		textPaint.setColor(Color.parseColor("#FFFF0000"));

		// Skips loading the font asset in the layout editor preview.
		if (!isInEditMode()) {
			
			AssetManager am = res.getAssets();
			Typeface tf = Typeface.createFromAsset(am, "fonts/ds_digi.ttf");
			textPaint.setTypeface(tf);
		}
				
		// create all our objects
		padding = new Rect();
		displayRect = new Rect();
		panelRect = new Rect();
		separatorRect = new Rect();
		topLabelRect = new Rect();
		dotRect = new Rect();
		bottomLabelRect = new Rect();
		

		for (int band = 0; band < 3; band++)
		{
			states[band] = new ChannelState();
			
			bandRects[band] = new Rect();
		}
		
		for (int i = 0; i < segmentRects.length; i++)
		{
			segmentRects[i] = new Rect();
		}

		float defaultArrowSpacingDIP = 10.0f;
		float defaultTextSizeDIP = 44.0f;
		
		// Converted as dp, while the text size below is converted as sp and so follows the user's
		// font scale.
		horizontalGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultArrowSpacingDIP, metrics);
		
		int defaultTextSizePX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, defaultTextSizeDIP, metrics);

		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableIds.quadBandViewAttrs, defStyle, 0);
		
		int alertSpacing = -1;
		int theBandImage = -1;
		String theBandText = "";
		int textColor = -1;
		boolean hasTextColor = false;
		int backgroundColor = -1;
		int paddingLeft = -1, paddingTop = -1, paddingRight = -1, paddingBottom = -1;

		// Only attributes present in the XML are visited, so missing ones keep their sentinel.
		int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
			int attr = a.getIndex(i);

			switch (attr) {
			
				case 0:
					alertSpacing = a.getDimensionPixelSize(attr, 0);
					break;
					
				case 1:
					backgroundColor = a.getColor(attr, 0);
					break;
					
				case 2:
					theBandText = a.getString(attr);
					break;
					
				case 3:
					theBandImage = a.getResourceId(attr, -1);
					break;

			    case 4:
					// A missing padding value yields -1 and keeps the current side; an explicit 0
					// overrides it.
					paddingBottom = a.getDimensionPixelSize(attr, -1);
					break;
					
			    case 5:
					paddingLeft = a.getDimensionPixelSize(attr, -1);
					break;
					
			    case 6:
					paddingRight = a.getDimensionPixelSize(attr, -1);
					break;

			    case 7:
					paddingTop = a.getDimensionPixelSize(attr, -1);
					break;
			
			    case 8:
					textColor = a.getColor(attr, 0);
					// A separate flag is needed because any int is a valid color, including -1,
					// which is opaque white.
					hasTextColor = true;
					break;

			    default:
					break;
			}
		}
		a.recycle();

		if (hasTextColor) {
			setTextColor(textColor);
		}
		
		if (backgroundColor != -1) {
			setBackgroundColor(backgroundColor);
		}
		
		if (alertSpacing != -1) {
			setArrowSpacing(alertSpacing);
		}

		// Set before setBand so the first band layout is built with the default size.
		textPaint.setTextSize(defaultTextSizePX);
		
		// A band image resource wins over band text when both are given.
		if (theBandImage != -1) {
			setBandImage(theBandImage);
		} else if (theBandText != null) {
			setBand(theBandText);
		}

		// default all to padding
		int padleft = padding.left;
		int padtop = padding.top;
		int padRight = padding.right;
		int padBottom = padding.bottom;

		// see if the attr file wants to override specifics
		if (paddingLeft >= 0) {
			padleft = paddingLeft;
		}
		if (paddingTop >= 0) {
			padtop = paddingTop;
		}
		if (paddingRight >= 0) {
			padRight = paddingRight;
		}
		if (paddingBottom >= 0) {
			padBottom = paddingBottom;
		}

		// Requests layout only if at least one side differs.
		setPaddingRect(padleft, padtop, padRight, padBottom);

		int id = 0;

		// Loads the per-band arrays in the same 0 front, 1 side, 2 rear order that updateState
		// uses.
		id = R.drawable.quad_front_frame;
		Drawable inner = res.getDrawable(id, null);
		frameImages[0] = inner;

		id = R.drawable.quad_side_frame;
		inner = res.getDrawable(id, null);
		frameImages[1] = inner;

		id = R.drawable.quad_rear_frame;
		inner = res.getDrawable(id, null);
		frameImages[2] = inner;

		id = R.drawable.quad_front_base;
		inner = res.getDrawable(id, null);
		baseImages[0] = inner;

		id = R.drawable.quad_side_base;
		inner = res.getDrawable(id, null);
		baseImages[1] = inner;

		id = R.drawable.quad_rear_base;
		inner = res.getDrawable(id, null);
		baseImages[2] = inner;

		id = R.drawable.quad_front_normal;
		inner = res.getDrawable(id, null);
		normalImages[0] = inner;

		id = R.drawable.quad_side_normal;
		inner = res.getDrawable(id, null);
		normalImages[1] = inner;

		id = R.drawable.quad_rear_normal;
		inner = res.getDrawable(id, null);
		normalImages[2] = inner;

		id = R.drawable.quad_front_lit;
		inner = res.getDrawable(id, null);
		litImages[0] = inner;

		id = R.drawable.quad_side_lit;
		inner = res.getDrawable(id, null);
		litImages[1] = inner;

		id = R.drawable.quad_rear_lit;
		inner = res.getDrawable(id, null);
		litImages[2] = inner;

		id = R.drawable.quad_front_fading;
		inner = res.getDrawable(id, null);
		fadingImages[0] = inner;

		id = R.drawable.quad_side_fading;
		inner = res.getDrawable(id, null);
		fadingImages[1] = inner;

		id = R.drawable.quad_rear_fading;
		inner = res.getDrawable(id, null);
		fadingImages[2] = inner;

		// The indicator images follow high, mid, low order, matching the offsets 0, 1 and 2 from
		// the band base in segmentRects.
		id = R.drawable.quad_ka_hi_dot_fading;
		inner = res.getDrawable(id, null);
		fadingSegmentImages[0] = inner;

		id = R.drawable.quad_ka_mid_dot_fading;
		inner = res.getDrawable(id, null);
		fadingSegmentImages[1] = inner;

		id = R.drawable.quad_ka_lo_dot_fading;
		inner = res.getDrawable(id, null);
		fadingSegmentImages[2] = inner;

		id = R.drawable.quad_ka_hi_dot;
		inner = res.getDrawable(id, null);
		offSegmentImages[0] = inner;

		id = R.drawable.quad_ka_mid_dot;
		inner = res.getDrawable(id, null);
		offSegmentImages[1] = inner;

		id = R.drawable.quad_ka_lo_dot;
		inner = res.getDrawable(id, null);
		offSegmentImages[2] = inner;


		// Editor preview only: one sample state is reused for all three bands, which works because
		// each call copies it into a different held state.
		if (isInEditMode()) {
			
			ChannelState state = new ChannelState();
			
			state.mainState = ArrowState.ON;
			state.count = 4;
			state.highState = ArrowState.ON;
			state.midState = ArrowState.ON;
			state.lowState = ArrowState.ON;
			
			updateState(Direction.Front, state);
			
			state.count = 2;
			updateState(Direction.Side, state);
			
			state.count = 6;
			updateState(Direction.Rear, state);
			
			setCount(3);
		}
	}

	/**
	 * setBlinkOn uses this to skip a redraw when all three states report isEmpty.
	 */
	public boolean hasNoBlinking() {
		
		ChannelState front = states[0];
		ChannelState side = states[1];
		ChannelState rear = states[2];

		return front.isEmpty() && side.isEmpty() && rear.isEmpty();
	}
	
	/**
	 * Both layouts are capped at half the view width; onSizeChanged calls this after changing the
	 * text size.
	 */
	public final void rebuildLayouts() {
		
		int maxWidth = getWidth() >> 1;

		String text = this.count != 0 ? String.valueOf(this.count) : "";
		
		countLayout = TextLayouts.buildLayout(text, maxWidth, textPaint, countLayout);

		bandLayout = TextLayouts.buildLayout(bandText, maxWidth, textPaint, bandLayout);
	}

	/**
	 * Does nothing when the new state equals the held one, so it can be called repeatedly with
	 * unchanged data; other Direction values are ignored.
	 */
	public void updateState(Direction direction, ChannelState newState) {
		
		Resources resources = getResources();
		
		switch (direction) {
		
			case Front: {
			
				ChannelState state = states[0];
				
				if (!state.equals(newState)) {
					
					state.copyFrom(newState);
					
					segmentImages[0] = AlertDrawables.getSegmentImage(resources, direction, state.mainState, state.count);

					// FADING picks the fading arrow; otherwise the multiple flag chooses between
					// lit and normal.
					if (state.altState == ArrowState.FADING) {
						activeImages[0] = fadingImages[0];
					} else {
						activeImages[0] = state.multiple ? litImages[0] : normalImages[0];
					}
					
					invalidate();
				}
				
				break;
			}
		
			case Rear: {
			
				ChannelState state = states[2];
				
				if (!state.equals(newState)) {
					
					state.copyFrom(newState);
					
					segmentImages[2] = AlertDrawables.getSegmentImage(resources, direction, state.mainState, state.count);

					if (state.altState == ArrowState.FADING) {
						activeImages[2] = fadingImages[2];
					} else {
						activeImages[2] = state.multiple ? litImages[2] : normalImages[2];
					}
					
					invalidate();
				}
				
				break;
			}
			
			case Side: {
			
				ChannelState state = states[1];
				
				if (!state.equals(newState)) {
					
					state.copyFrom(newState);
					
					segmentImages[1] = AlertDrawables.getSegmentImage(resources, direction, state.mainState, state.count);

					if (state.altState == ArrowState.FADING) {
						activeImages[1] = fadingImages[1];
					} else {
						activeImages[1] = state.multiple ? litImages[1] : normalImages[1];
					}
					
					invalidate();
				}
				
				break;
			}
			
			default:
				break;
		}
	}

	/**
	 * Sets the amount of padding in the display. Does not cause a new layout if the
	 * padding has not changed.
	 *
	 * @param left
	 *            the left padding in pixels.
	 * @param top
	 *            the top padding in pixels.
	 * @param right
	 *            the right padding in pixels.
	 * @param bottom
	 *            the bottom padding in pixels.
	 */
	public void setPaddingRect(int left, int top, int right, int bottom) {
		
		boolean changed = false;

		if (padding.left != left) {
			changed = true;
			padding.left = left;
		}

		if (padding.top != top) {
			changed = true;
			padding.top = top;
		}

		if (padding.right != right) {
			changed = true;
			padding.right = right;
		}

		if (padding.bottom != bottom) {
			changed = true;
			padding.bottom = bottom;
		}

		// requestLayout rather than invalidate, because padding changes the rects computed by
		// layoutSegments.
		if (changed) {
			requestLayout();
		}
	}
	
	/**
	 * Lays out the arrow images and their segment indicators.
	 */
	public final void layoutSegments(int width, int height) {
		
		// Orientation is chosen from the aspect ratio, so a square view is laid out as landscape.
		if (width < height) {
			layoutPortrait(width, height);
		} else {
			layoutLandscape(width, height);
		}
		
		int x = displayRect.left +  padding.left;
		int y = displayRect.top +  padding.top ;
		
		// Usable height for the band stack, e.g. a 600 px display with 10 px top and bottom
		// padding and 20 px spacing leaves 540.
		int pw = displayRect.height() - (padding.top + padding.bottom) - (arrowSpacing * 2);
		
		if (pw < 0) {
			pw = 0;
		}
		
		// Usable width for the bands; both values are clamped to 0 on very small views.
		int pl = displayRect.width() - (padding.left + padding.right);
		
		pl -= horizontalGap;
		
		if (pl < 0) {
			pl = 0;
		}
		
		// Adjust figure rect
		RectF frontRect = new RectF(0, 0, pl, 0.52258f * pw);
		RectF sideRect = new RectF(0, 0, pl, 0.232f * pw);
		RectF rearRect = new RectF(0, 0, pl, pw * 0.245f);
		
		int aw = normalImages[0].getIntrinsicWidth();
		int ah = normalImages[0].getIntrinsicHeight();
		
		RectF rect = new RectF(0, 0, aw, ah);

		// Only the fitted height is kept; every band rect uses the full width pl.
		RectF newRect = RadarUtils.fitRectInside(rect, frontRect);
		
		int frontH = (int) newRect.height();
		
		aw = normalImages[1].getIntrinsicWidth();
		ah = normalImages[1].getIntrinsicHeight();
		
		rect = new RectF(0, 0, aw, ah);

		newRect = RadarUtils.fitRectInside(rect, sideRect);
		
		int sideH = (int) newRect.height();
		
		aw = normalImages[2].getIntrinsicWidth();
		ah = normalImages[2].getIntrinsicHeight();
		
		rect = new RectF(0, 0, aw, ah);

		newRect = RadarUtils.fitRectInside(rect, rearRect);
		
		int rearH = (int) newRect.height();

		int blocks = frontH + sideH + rearH;

		// Centers the stack in the spare height, e.g. pw 540 and blocks 500 shift it down by 20.
		y += (pw - blocks) >> 1;

		int right = x + pl;

		bandRects[0].set(x, y, right, y + frontH);
		
		// Indicator side length, so three stacked indicators take about sideH, e.g. sideH 90 gives
		// d 30.
		int d = sideH / 3;

		// segment indicators are centered between the arrows and the right edge of the display
		int segmentX = ((displayRect.right - right - d) >> 1) + right;
		
		// The front column is sideH tall, so it is centered on the taller front band by half the
		// height difference.
		y = bandRects[0].top + ((frontH - sideH) >> 1);

		segmentRects[0].set(segmentX, y, segmentX + d, y + d);
		
		segmentRects[1 ].set(segmentX, segmentRects[0 ].bottom, segmentX + d, segmentRects[0 ].bottom + d);
		segmentRects[2 ].set(segmentX, segmentRects[1 ].bottom, segmentX + d, segmentRects[1 ].bottom + d);
		
		y = bandRects[0].bottom + arrowSpacing;
		
		bandRects[1].set(x, y, right, y + sideH);
		
		// The side band is about 3d tall, so its column starts at the band top.
		segmentRects[3].set(segmentX, bandRects[1].top, segmentX + d, bandRects[1].top + d);
		segmentRects[4].set(segmentX, segmentRects[3].bottom, segmentX + d, segmentRects[3].bottom + d);
		segmentRects[5].set(segmentX, segmentRects[4].bottom, segmentX + d, segmentRects[4].bottom + d);

		y = bandRects[1].bottom + arrowSpacing;
		
		bandRects[2].set(x, y, right, y + rearH);

		// Same centering as the front band, using the rear band's height.
		y = bandRects[2].top +((rearH - sideH) >> 1);
		
		segmentRects[6].set(segmentX, y, segmentX + d, y + d);
		segmentRects[7].set(segmentX, segmentRects[6].bottom, segmentX + d, segmentRects[6].bottom + d);
		segmentRects[8].set(segmentX, segmentRects[7].bottom, segmentX + d, segmentRects[7].bottom + d);
	}

	/**
	 * Places displayRect on the left about half the width, with a panel on the right 38% wide; the
	 * label rects are sized from measured text, so textPaint must already have its final size.
	 */
	public final void layoutLandscape(int width, int height) {
		
		int margin = (int) (width * 0.045f);
		int leftMargin = (int) (width * 0.0523f);

		int x = margin;
		int y = leftMargin;
		
		int w = (int) (width * 0.49f);
		int h = height - (margin * 2);
		
		displayRect.set(x, y, x + w, y + h);
		
		w = (int) (width * 0.38f);
		x = width - margin - w;
		
		int right = x + w;
		
		// The top label area and the separator are each 38.1% of the display height, at its top
		// and bottom.
		h = (int) (displayRect.height() * 0.381f);
		
		panelRect.set(x, displayRect.top, right, displayRect.top + h);
		separatorRect.set(x, displayRect.bottom - h, right, displayRect.bottom); 

		String textL = "KA";

		float length = textPaint.measureText(textL);
		
		// Label width is the measured width of the two-letter string, centered horizontally in the
		// panel.
		x = panelRect.left + ((panelRect.width() - (int)length) >> 1);
		w = (int) length;
		
		topLabelRect.set(x, displayRect.top, x + w, displayRect.top + h);

		// The dot is 56% of the label height with a width-to-height ratio of 0.54545, e.g. h 200
		// gives 112 by 61.
		float dim = h * 0.56f;
		h = (int) dim;
		w = (int) (h * 0.54545f);

		x = panelRect.left + ((panelRect.width() - w) >> 1);

		y = displayRect.top + ((topLabelRect.height() - h) >> 1);
		
		dotRect.set(x, y, x + w, y + h);
		
		// The count area is one measured digit wide, centered in the panel and aligned to the
		// display bottom.
		textL = "9";
		
		length = textPaint.measureText(textL);
		
		x = panelRect.left + ((panelRect.width() - (int)length) >> 1);
		w = (int) length;
		
		y = displayRect.bottom - topLabelRect.height();
		
		bottomLabelRect.set(x, y, x + w, displayRect.bottom);
	}

	/**
	 * Places displayRect across the top 65.116% of the height and the panel below it, with the
	 * band label in the panel's left half and the count at its right edge.
	 */
	public final void layoutPortrait(int width, int height) {
		
		int margin = (int) (width * 0.075f);
		int topMargin = (int) (width * 0.0523f);

		int x = margin;
		int y = topMargin;
		
		int w = width - 2 * margin;
		
		float f = 0.65116f;
		int h = (int) (f * (float)height);
		
		displayRect.set(x, y, x + w, y + h);
		
		f = 0.203f; // height of the bottom panel
		h = (int) (f * (float)height);
		
		y = height - topMargin;
		
		panelRect.set(displayRect.left, y - h, displayRect.right, y);
		// Emptied here, and onDraw also draws it only when the view is wider than tall.
		separatorRect.setEmpty();
		
		w = panelRect.width() >> 1;
		
		if (w < 0) {
			w = 0;
		}
		
		int left = panelRect.left;
		
		topLabelRect.set(left + padding.left, panelRect.top, left + w, panelRect.bottom);

		h = (int) (topLabelRect.height() * 0.52f);
		
		y = panelRect.top + ((panelRect.height() - h) >> 1);
		
		// Same dot ratio as landscape, at 52% of the label height and aligned to the label's left
		// edge.
		w = (int) (h * 0.54545f);
				
		x = topLabelRect.left;
		
		dotRect.set(x, y, x + w, y + h);
		
		String textL = "9";
		
		float length = textPaint.measureText(textL);
		
		x = panelRect.right - padding.right;
		
		// Right-aligned against the panel's right padding, one measured digit wide.
		bottomLabelRect.set(x - (int)length, topLabelRect.top, x, topLabelRect.bottom);
	}

	/**
	 * Paint order per band is base, active arrow, frame, segment image, then the three indicators,
	 * so the frame sits above the active arrow; the text is drawn last.
	 */
	@Override 
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas); 
				
		// Segment display
		canvas.drawRect(displayRect, backgroundPaint);
		
		// bottom panel
		canvas.drawRect(panelRect, backgroundPaint);
		
		int width = getWidth();
		int height = getHeight();
		
		if (width > height) {
			canvas.drawRect(separatorRect, backgroundPaint);
		}

		for (int i = 0; i < 3; i++) {
			
			Rect rect = bandRects[i];
			
			Drawable drawable = baseImages[i];
			
			drawable.setBounds(rect);
			drawable.draw(canvas);
			
			ChannelState state = states[i];
			
			ArrowState altState = state.altState;
			
			// An element is drawn unless it is OFF, and a BLINKING element only while blinkOn is
			// true; the same rule is applied to each of the five states below.
			if ((altState != ArrowState.OFF) && ((altState != ArrowState.BLINKING) || blinkOn)) {
				
				drawable = activeImages[i];
				
				if (altState == ArrowState.FADING) {
					
					// Only FADING sets an alpha, taken from the state's matching brightness field.
					int alpha = state.altBrightness;
					
					drawable.setAlpha(alpha);
				}

				drawable.setBounds(rect);
				drawable.draw(canvas);
			}
			
            drawable = frameImages[i];
			
			drawable.setBounds(rect);
			drawable.draw(canvas);
			
			ArrowState mainState = state.mainState;
			
			if ((mainState != ArrowState.OFF) && ((mainState != ArrowState.BLINKING) || blinkOn)) {
			
				drawable = segmentImages[i];

				if (mainState == ArrowState.FADING) {
					
					int alpha = state.mainBrightness;
					
					drawable.setAlpha(alpha);
				}
						
				drawable.setBounds(rect);
				drawable.draw(canvas);
			}
			
			int j = i * 3;
			
			ArrowState highState = state.highState;
			
			if ((highState != ArrowState.OFF) && ((highState != ArrowState.BLINKING) || blinkOn)) {

				
				rect = segmentRects[j];
				
				if (highState == ArrowState.FADING) {
					
					// FADING indicators use the fading image; any other visible state uses the
					// plain dot image.
					drawable = fadingSegmentImages[0];
					
					int alpha = state.highBrightness;
					
					drawable.setAlpha(alpha);
					
				} else {
					drawable = offSegmentImages[0];
				}
				
				drawable.setBounds(rect);
				drawable.draw(canvas);
			}
			
			ArrowState midState = state.midState;
			
			if ((midState != ArrowState.OFF) && ((midState != ArrowState.BLINKING) || blinkOn)) {

				rect = segmentRects[j+1];

				if (midState == ArrowState.FADING) {
					
					drawable = fadingSegmentImages[1];
					
					int alpha = state.midBrightness;
					
					drawable.setAlpha(alpha);
					
				} else {
					drawable = offSegmentImages[ 1];
				}
				
				drawable.setBounds(rect);
				drawable.draw(canvas);
			}
			
			ArrowState lowState = state.lowState;

			if ((lowState != ArrowState.OFF) && ((lowState != ArrowState.BLINKING) || blinkOn)) {
				
				rect = segmentRects[j+2];

				if (lowState == ArrowState.FADING) {
					
					drawable = fadingSegmentImages[2];
					
					int alpha = state.lowBrightness;
					
					drawable.setAlpha(alpha);
					
				} else {
					drawable = offSegmentImages[2];
				}
				
				drawable.setBounds(rect);
				drawable.draw(canvas);
			}
		}

		drawText(canvas);
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		boolean changed = false;
		
		Resources res = getResources();
		
		DisplayMetrics metrics = res.getDisplayMetrics();
		
		// Text shrinks to 36 sp only for landscape views under 530 px tall, e.g. 1280x480;
		// otherwise it is 44 sp.
		if (h < w && h < 530) {

			float defaultTextSizeit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 36, metrics);
			
			if (defaultTextSizeit != textPaint.getTextSize()) {
			
				textPaint.setTextSize(defaultTextSizeit);
				
				changed = true;
			}		
			
		} else {

			float defaultTextSizeit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 44, metrics);
	
			if (defaultTextSizeit != textPaint.getTextSize()) {
				
				textPaint.setTextSize(defaultTextSizeit);
				
				changed = true;
			}		
		}
        
		// Layouts are rebuilt only when the size changes, but layoutSegments always runs, after
		// the text size is set, because it measures text.
		if (changed) {
			rebuildLayouts();
		}

		layoutSegments(w, h);
	}

	/**
	 * Sets the vertical spacing between the arrow images. Does not cause a new layout if it has not changed.
	 * 
	 * @param spacing
	 * 		The spacing in pixels.
	 */
	public void setArrowSpacing(int spacing) {
		
		if (arrowSpacing != spacing) {
		
			arrowSpacing = spacing;
			
			requestLayout();
		}
	}

	
	/**
	 * Sets the background color. Does not cause a redraw if it has not changed.
	 * 
	 * @param backgroundColor
	 * 		The background color.
	 */
	@Override
	public void setBackgroundColor(int backgroundColor) {
		
		if (backgroundPaint.getColor() != backgroundColor) {
		
			backgroundPaint.setColor(backgroundColor);
			
			invalidate();
		}
	}
	
	/**
	 * Set the text color for the digits in the display.
	 * @param textColor
	 *            the text color, expressed as an ARGB value
	 */
	public void setTextColor(int textColor) {
		
		if (textPaint.getColor() != textColor) {
			
			textPaint.setColor(textColor);
			
			invalidate();
		}
	}

	public void setBand(String text) {

		// The text is compared before the layout is rebuilt at half the current view width.
		if (!bandText.equals(text)) {
			
			bandText = text;

			int maxWidth = getWidth() >> 1;
			bandLayout = TextLayouts.buildLayout(text, maxWidth, textPaint, bandLayout);
			
			invalidate();
		}
	}

	public void setBlinkOn(boolean blinkOn) {

		if (this.blinkOn != blinkOn) {
			
			this.blinkOn = blinkOn;
			
			// No redraw is needed when every band reports isEmpty.
			if (!hasNoBlinking()) {
				invalidate();
			}
		}
	}
	
	public void setCount(int count) {
		
		// The comparison uses the raw argument, so setCount(12) while count is already 8 still
		// rebuilds, clamps to 8 and redraws.
		if (this.count != count) {

			if (count < 0) {
				count = 0;
			} else if (count > 8) {
				count = 8;
			}
			
			this.count = count;
	
			int maxWidth = getWidth() >> 1;
			countLayout = TextLayouts.buildLayout(count != 0 ? String.valueOf(count) : "", maxWidth, textPaint, countLayout);
			
			invalidate();
		}
	}
}
