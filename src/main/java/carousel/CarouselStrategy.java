/*
 * Base for carousel strategies: subclasses build the keyline state for a container and child and
 * decide when it must be rebuilt, while the base holds the minimum and maximum item sizes plus
 * small helpers.
 */
package carousel;

import android.content.Context;
import android.view.View;

import com.google.android.material.carousel.a_2;
import com.google.android.material.carousel.b_2;

public abstract class CarouselStrategy {
   public float minSize;
   public float maxSize;

   public abstract b_2 createKeylineState(ContainerState state, View child);

   public abstract boolean shouldRefreshKeylineState(ContainerState state, int scrolledItems);

   public static int[] doubleValues(int[] values) {
      int length = values.length;
      int[] result = new int[length];

      for(int i = 0; i < length; ++i) {
         // Example: {1, 0} becomes {2, 0}.
         result[i] = values[i] * 2;
      }

      return result;
   }

   public static float computeFraction(float size, float containerSize, float offset) {
      // Example: size 50, container 200 and offset 0 give 1 − 50/200 = 0.75.
      return 1.0F - (size - offset) / (containerSize - offset);
   }

   public float getMaxSize() {
      return maxSize;
   }

   public float getMinSize() {
      return minSize;
   }

   public void applyDefaults(Context context) {
      // Only values that are not above zero are replaced, so sizes set earlier are kept.
      this.minSize = this.minSize > 0.0F ? this.minSize : a_2.h(context);
      this.maxSize = this.maxSize > 0.0F ? this.maxSize : a_2.g(context);
   }

   public boolean isEnabled() {
      return true;
   }
}
