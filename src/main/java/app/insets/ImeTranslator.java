/*
 * An inset animation callback that keeps a view visually in place while the soft keyboard
 * animates, then eases it into its new layout position. onPrepare records the view's on-screen Y
 * before layout changes. onStart measures how far layout moved the view and offsets it back by
 * that distance. onProgress interpolates that offset toward zero using the IME animation's
 * fraction, and onEnd clears it. startY and startTranslation carry values between these calls, so
 * they depend on the platform calling them in this order.
 */
package app.insets;

import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import android.view.View;

import com.google.android.material.animation.AnimationUtils;

import java.util.Iterator;
import java.util.List;

public class ImeTranslator extends WindowInsetsAnimationCompat.Callback {
    public final View view;

    public int startY;
    public final int[] location = new int[2];

    public int startTranslation;

    public ImeTranslator(View view) {
        // Dispatch mode 0 is DISPATCH_MODE_STOP, so this animation is not dispatched further down
        // to child views.
        super(0);
        this.view = view;
    }

    @Override // WindowInsetsAnimationCompat.Callback
    public void onEnd(WindowInsetsAnimationCompat animation) {
        // Ends at the layout position even if no progress call reached fraction 1.
        this.view.setTranslationY(0.0f);
    }

    @Override // WindowInsetsAnimationCompat.Callback
    public void onPrepare(WindowInsetsAnimationCompat animation) {
        // Captured before the insets change the layout; location[1] is the on-screen Y.
        this.view.getLocationOnScreen(this.location);
        this.startY = this.location[1];
    }

    @Override // WindowInsetsAnimationCompat.Callback
    public WindowInsetsCompat onProgress(WindowInsetsCompat insets, List<WindowInsetsAnimationCompat> list) {
        Iterator<WindowInsetsAnimationCompat> it = list.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            WindowInsetsAnimationCompat next = it.next();
            // Only the first animation carrying the IME type drives the translation. If none
            // carries it, the view is left as it is.
            if ((next.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0) {
                // Example: startTranslation 300 at fraction 0.25 gives a translation of 225, which
                // reaches 0 at fraction 1.
                this.view.setTranslationY(AnimationUtils.lerp(this.startTranslation, 0, next.getInterpolatedFraction()));
                break;
            }
        }
        return insets;
    }

    @Override // WindowInsetsAnimationCompat.Callback
    public WindowInsetsAnimationCompat.BoundsCompat onStart(WindowInsetsAnimationCompat animation, WindowInsetsAnimationCompat.BoundsCompat bounds) {
        this.view.getLocationOnScreen(this.location);
        // Example: Y of 800 before layout and 500 after gives an offset of 300, which puts the
        // view back where it was.
        int offset = this.startY - this.location[1];
        this.startTranslation = offset;
        this.view.setTranslationY(offset);
        return bounds;
    }
}
