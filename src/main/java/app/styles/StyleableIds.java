/*
 * Collects the R.styleable arrays of the custom views under one class, so each view reads its
 * attributes through a name here. Each field holds the same array reference as R. The private
 * constructor keeps the class from being instantiated.
 */
package app.styles;

import com.talvero.R;

/**
 * The attribute arrays the custom views read; their order (res/values/attrs_views.xml) is the index
 * order each view's constructor uses.
 */
public final class StyleableIds {
    public static final int[] arrowViewAttrs = R.styleable.ArrowView;
    public static final int[] alertListItemAttrs = R.styleable.AlertListItem;
    public static final int[] bandViewAttrs = R.styleable.BandView;
    public static final int[] StrengthView = R.styleable.StrengthView;
    public static final int[] frequencyRangeView = R.styleable.FrequencyRangeView;
    public static final int[] alertFrequencyRangeViewAttrs = R.styleable.AlertFrequencyRangeView;
    public static final int[] previewCustomSweepsView = R.styleable.PreviewCustomSweepsView;
    public static final int[] quadBandViewAttrs = R.styleable.QuadBandView;
    public static final int[] VRToolbar = R.styleable.VRToolbar;
    public static final int[] ValentineViewPager = R.styleable.ValentineViewPager;

    private StyleableIds() {
    }
}
