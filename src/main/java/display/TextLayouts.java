/*
 * All four public methods go through updateLayout, which widens the given width to the text's own
 * width so a width that is too small never wraps the text. Text that BoringLayout accepts gets a
 * BoringLayout, rebuilt through replaceOrMake when the old layout is one. Anything else gets a
 * fresh StaticLayout each time.
 */
package display;

import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Builds the text layouts the custom views draw. Views call it from their constructors with width
 * 0, so a layout is never narrower than its text; a single-line text reuses the old layout.
 */
public final class TextLayouts {
    private TextLayouts() {
    }

    public static Layout updateLayout(CharSequence text, int width, TextPaint paint, Layout old) {
        // Null text is laid out as empty text.
        CharSequence source = text == null ? "" : text;
        BoringLayout.Metrics boring = BoringLayout.isBoring(source, paint);
        if (boring != null) {
            int boringWidth = Math.max(width, boring.width);
            if (old instanceof BoringLayout) {
                return ((BoringLayout) old).replaceOrMake(source, paint, boringWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, boring, false);
            }
            return BoringLayout.make(source, paint, boringWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, boring, false);
        }
        // The measured width is rounded up; for example, width 0 and text measuring 37.2 px build
        // at 38. The later max keeps the width at least 1 px.
        int staticWidth = Math.max(width, (int) Math.ceil(Layout.getDesiredWidth(source, paint)));
        return StaticLayout.Builder.obtain(source, 0, source.length(), paint, Math.max(staticWidth, 1)).build();
    }

    public static Layout buildLayout(CharSequence text, int maxWidth, TextPaint paint, Layout old) {
        return updateLayout(text, maxWidth, paint, old);
    }

    public static Layout createLayout(CharSequence text, TextPaint paint, int width) {
        return updateLayout(text, width, paint, null);
    }

    public static Layout create(CharSequence text, TextPaint paint, int width) {
        return updateLayout(text, width, paint, null);
    }
}
