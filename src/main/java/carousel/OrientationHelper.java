/*
 * Hides the difference between horizontal and vertical carousels behind one type: create returns
 * an anonymous subclass for orientation 0 (horizontal) or 1 (vertical) and throws
 * IllegalArgumentException for any other value. Each subclass reads bounds and padding from the
 * CarouselLayoutManager it captures, places children at the main-axis positions it is given while
 * filling the cross axis from its own bounds, and shifts children so they land on a given center.
 */
package carousel;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.carousel.CarouselLayoutManager;

public abstract class OrientationHelper {
   public final int orientation;

   /**
    * Private, so the two factory methods are the only way to get an instance.
    */
   private OrientationHelper(int orientation) {
      this.orientation = orientation;
   }

   public static OrientationHelper create(CarouselLayoutManager layoutManager, int orientation) {
      switch(orientation) {
      case 0:
         return createHorizontal(layoutManager);
      case 1:
         return createVertical(layoutManager);
      default:
         throw new IllegalArgumentException("invalid orientation");
      }
   }

   public abstract float getChildMarginSum(RecyclerView.q_2 layoutParams);

   public abstract void layoutChild(View view, int start, int end);

   public abstract void offsetChild(View view, Rect originalDecorBounds, float offset, float childCenter);

   public abstract int getContainerSize();

   public abstract int getStartAfterPadding();

   public abstract int getStartBound();

   public abstract int getEndBound();

   public abstract int getEndAfterPadding();

   public abstract int getStartPadding();

   public static OrientationHelper createHorizontal(final CarouselLayoutManager layoutManager) {
      return new OrientationHelper(0) {
         public float getChildMarginSum(RecyclerView.q_2 layoutParams) {
            // Sums the margins along the scroll axis, left and right here; the private
            // getMarginSum uses the cross-axis margins instead.
            return (float)(layoutParams.rightMargin + layoutParams.leftMargin);
         }

         public int getContainerSize() {
            return layoutManager.c0() - layoutManager.i0();
         }

         public int getStartAfterPadding() {
            // Which bound counts as the start depends on G2(), and getEndAfterPadding takes the
            // other one.
            return layoutManager.G2() ? this.getStartBound() : this.getEndBound();
         }

         public int getStartBound() {
            return 0;
         }

         public int getEndBound() {
            return layoutManager.t0();
         }

         public int getEndAfterPadding() {
            return layoutManager.G2() ? this.getEndBound() : this.getStartBound();
         }

         public int getStartPadding() {
            return layoutManager.l0();
         }

         public void layoutChild(View view, int left, int right) {
            int startPadding = this.getStartPadding();
            // The cross-axis extent starts at the start padding and spans getMarginSum, while the
            // given left and right set the main-axis position.
            int endPadding = startPadding + this.getMarginSum(view);
            layoutManager.E0(view, left, startPadding, right, endPadding);
         }

         private int getMarginSum(View view) {
            RecyclerView.q_2 layoutParams = (RecyclerView.q_2)view.getLayoutParams();
            return layoutManager.X(view) + layoutParams.topMargin + layoutParams.bottomMargin;
         }

         public void offsetChild(View view, Rect originalDecorBounds, float offset, float childCenter) {
            // The cast truncates toward zero. Example: childCenter 150.7, offset 20 and decor left
            // 100 give 30.7, so the view moves 30 pixels right.
            int horizontalOffset = (int)(childCenter - (offset + (float)originalDecorBounds.left));
            view.offsetLeftAndRight(horizontalOffset);
         }
      };
   }

   public static OrientationHelper createVertical(final CarouselLayoutManager layoutManager) {
      return new OrientationHelper(1) {
         public float getChildMarginSum(RecyclerView.q_2 layoutParams) {
            return (float)(layoutParams.topMargin + layoutParams.bottomMargin);
         }

         public int getContainerSize() {
            return layoutManager.c0();
         }

         // Unlike horizontal, these ignore layout direction: start is 0 and end is the container
         // size.
         public int getStartAfterPadding() {
            return this.getStartPadding();
         }

         public int getStartBound() {
            return layoutManager.j0();
         }

         public int getEndBound() {
            return layoutManager.t0() - layoutManager.k0();
         }

         public int getEndAfterPadding() {
            return this.getContainerSize();
         }

         public int getStartPadding() {
            return 0;
         }

         public void layoutChild(View view, int top, int bottom) {
            int startBound = this.getStartBound();
            // Same as the horizontal case with the axes swapped: left and right come from the
            // start bound plus getMarginSum, and top and bottom come from the caller.
            int endBound = startBound + this.getMarginSum(view);
            layoutManager.E0(view, startBound, top, endBound, bottom);
         }

         private int getMarginSum(View view) {
            RecyclerView.q_2 layoutParams = (RecyclerView.q_2)view.getLayoutParams();
            return layoutManager.Y(view) + layoutParams.leftMargin + layoutParams.rightMargin;
         }

         public void offsetChild(View view, Rect originalDecorBounds, float offset, float childCenter) {
            // Same arithmetic as the horizontal case, measured from the decor top and applied
            // vertically.
            int verticalOffset = (int)(childCenter - (offset + (float)originalDecorBounds.top));
            view.offsetTopAndBottom(verticalOffset);
         }
      };
   }
}
