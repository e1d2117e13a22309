/*
 * Models one carousel layout of small, medium and large items across the available space and picks
 * the best such layout. findBest builds an Arrangement for every combination of counts; each
 * constructor fits sizes to the space in updateSizes and then scores the result in calculateCost,
 * and the lowest cost wins.
 */
package carousel;

import androidx.core.math.MathUtils;

public final class Arrangement {
   public final int priority;
   public final float cost;
   public int smallCount;
   public float smallSize;
   public int mediumCount;
   public float mediumSize;
   public final int largeCount;
   public float largeSize;

   /**
    * The cost uses the constructor's largeSize argument as the ideal, so it measures how far
    * fitting moved the large size away from it, scaled by priority.
    */
   public Arrangement(int priority, float smallSize, float minSmallSize, float maxSmallSize, int smallCount, float mediumSize, int mediumCount, float largeSize, int largeCount, float availableSpace) {
      this.priority = priority;
      this.smallSize = MathUtils.clamp(smallSize, minSmallSize, maxSmallSize);
      this.smallCount = smallCount;
      this.mediumSize = mediumSize;
      this.mediumCount = mediumCount;
      this.largeSize = largeSize;
      this.largeCount = largeCount;
      this.updateSizes(availableSpace, minSmallSize, maxSmallSize, largeSize);
      this.cost = this.calculateCost(largeSize);
   }

   public static Arrangement findBest(float availableSpace, float idealSmallSize, float minSmallSize, float maxSmallSize, int[] smallCounts, float mediumSize, int[] mediumCounts, float largeSize, int[] largeCounts) {
      Arrangement bestArrangement = null;
      // Priority starts at 1 and grows with each combination tried, so earlier combinations get a
      // smaller multiplier; a tie keeps the earlier arrangement because the test is strict, and a
      // zero cost ends the search at once.
      int itemCount = 1;

      for (int largeCount : largeCounts) {
         for (int mediumCount : mediumCounts) {
            for (int smallCount : smallCounts) {
               Arrangement arrangement = new Arrangement(itemCount, idealSmallSize, minSmallSize, maxSmallSize, smallCount, mediumSize, mediumCount, largeSize, largeCount, availableSpace);
               if (bestArrangement == null || arrangement.cost < bestArrangement.cost) {
                  if (arrangement.cost == 0.0F) {
                     return arrangement;
                  }

                  bestArrangement = arrangement;
               }

               ++itemCount;
            }
         }
      }

      // Null only when one of the count arrays is empty.
      return bestArrangement;
   }

   public final float calculateSize(float availableSpace, int smallCount, float smallSize, int mediumCount, int largeCount) {
      // Medium items count as half small and half large, since their size is the midpoint of the
      // two. Example: space 1000, one small item of 50, one medium and two large give (1000 −
      // 1.5·50) / 2.5 = 370.
      return (availableSpace - ((float)smallCount + (float)mediumCount / 2.0F) * (smallCount > 0 ? smallSize : 0.0F)) / ((float)largeCount + (float)mediumCount / 2.0F);
   }

   public final float calculateCost(float idealLargeSize) {
      if (!this.isValid()) {
         // An invalid arrangement loses to any valid one with a finite cost.
         return Float.MAX_VALUE;
      } else {
         return Math.abs(idealLargeSize - this.largeSize) * (float)this.priority;
      }
   }

   public final void updateSizes(float availableSpace, float minSmallSize, float maxSmallSize, float idealLargeSize) {
      // Spreads any surplus or shortfall evenly over the small items within [minSmallSize,
      // maxSmallSize], measured against the sizes passed to the constructor.
      float remainingSpace = availableSpace - this.getTotalSize();
      float increase;
      if (this.smallCount > 0 && remainingSpace > 0.0F) {
         increase = Math.min(remainingSpace / (float)this.smallCount, maxSmallSize - this.smallSize);
         this.smallSize += increase;
      } else if (this.smallCount > 0 && remainingSpace < 0.0F) {
         increase = Math.max(remainingSpace / (float)this.smallCount, minSmallSize - this.smallSize);
         this.smallSize += increase;
      }

      this.smallSize = this.smallCount > 0 ? this.smallSize : 0.0F;
      this.largeSize = this.calculateSize(availableSpace, this.smallCount, this.smallSize, this.mediumCount, this.largeCount);
      // Keeping medium halfway between small and large makes the total equal to the available
      // space: 2·370 + 210 + 50 = 1000.
      this.mediumSize = (this.smallSize + this.largeSize) / 2.0F;
      if (this.mediumCount > 0 && this.largeSize != idealLargeSize) {
         // Moves size between medium and large toward the ideal large size, capped at 10% of the
         // total medium size, without changing the total. Example: ideal 400 with two large items
         // of 370 gives 60; the cap is 0.1·210 = 21, so medium becomes 189 and large 380.5.
         float totalMediumIncrease = (idealLargeSize - this.largeSize) * (float)this.largeCount;
         float maxIncreaseOrDecrease = Math.min(Math.abs(totalMediumIncrease), 0.1F * this.mediumSize * (float)this.mediumCount);
         if (totalMediumIncrease > 0.0F) {
            this.mediumSize -= maxIncreaseOrDecrease / (float)this.mediumCount;
            this.largeSize += maxIncreaseOrDecrease / (float)this.largeCount;
         } else {
            this.mediumSize += maxIncreaseOrDecrease / (float)this.mediumCount;
            this.largeSize -= maxIncreaseOrDecrease / (float)this.largeCount;
         }
      }

   }

   public int getCount() {
      return this.smallCount + this.mediumCount + this.largeCount;
   }

   public final float getTotalSize() {
      return this.largeSize * (float)this.largeCount + this.mediumSize * (float)this.mediumCount + this.smallSize * (float)this.smallCount;
   }

   public final boolean isValid() {
      // With all three kinds present, sizes must strictly shrink from large to medium to small;
      // otherwise large must exceed small only when both kinds exist.
      if (this.largeCount > 0 && this.smallCount > 0 && this.mediumCount > 0) {
         return this.largeSize > this.mediumSize && this.mediumSize > this.smallSize;
      } else {
         return this.largeCount <= 0 || this.smallCount <= 0 || this.largeSize > this.smallSize;
      }
   }

   public String toString() {
      return "Arrangement [priority=" + this.priority + ", smallCount=" + this.smallCount + ", smallSize=" + this.smallSize + ", mediumCount=" + this.mediumCount + ", mediumSize=" + this.mediumSize + ", largeCount=" + this.largeCount + ", largeSize=" + this.largeSize + ", cost=" + this.cost + "]";
   }
}
