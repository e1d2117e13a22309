package app.insets;

import P.i0_2;
import P.v0_2;

import android.view.View;

import app.anim.Interpolator;

import java.util.Iterator;
import java.util.List;

/**
 * Moves the view to follow the keyboard animation so its on-screen position changes smoothly
 * rather than jumping when the insets change.
 */
public class ImeTranslator extends i0_2.b_2 {
    public final View view;

    public int startY;
    public final int[] location = new int[2];

    public int startTranslation;

    public ImeTranslator(View view) {
        super(0);
        this.view = view;
    }

    @Override // P.i0_2.b_2
    public void b(i0_2 animation) {
        // Clears any leftover translation so the view rests at its laid-out position when the
        // animation ends.
        this.view.setTranslationY(0.0f);
    }

    @Override // P.i0_2.b_2
    public void c(i0_2 animation) {
        // Records the screen Y before the layout change; the prepare step compares against it to
        // find how far the layout moved the view.
        this.view.getLocationOnScreen(this.location);
        this.startY = this.location[1];
    }

    @Override // P.i0_2.b_2
    public v0_2 d(v0_2 insets, List<i0_2> list) {
        Iterator<i0_2> it = list.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            i0_2 next = it.next();
            if ((next.c() & v0_2.l_2.a()) != 0) {
                // Eases the translation from the starting offset down to 0 as the keyboard
                // animation's fraction goes from 0 to 1.
                this.view.setTranslationY(Interpolator.lerp(this.startTranslation, 0, next.b()));
                break;
            }
        }
        return insets;
    }

    @Override // P.i0_2.b_2
    public i0_2.a_2 e(i0_2 animation, i0_2.a_2 bounds) {
        this.view.getLocationOnScreen(this.location);
        // Offset is old Y minus new Y, e.g. 1800 - 1200 = 600, so translating by it puts the view
        // back where it was before layout.
        int offset = this.startY - this.location[1];
        this.startTranslation = offset;
        this.view.setTranslationY(offset);
        return bounds;
    }
}
