/*
 * Chooses how many small, medium and large items fill the carousel and returns the keyline state
 * for that choice. createKeylineState derives candidate sizes from the child's measurements and
 * margins, lets Arrangement.findBest pick the counts, trims items beyond the scroll offset and
 * stores the count in itemCount, which shouldRefreshKeylineState later compares against.
 */
package carousel;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.carousel.a_2;
import com.google.android.material.carousel.b_2;

import math.MathUtils;

public final class MultiBrowseStrategy extends CarouselStrategy {
    public static final int[] MAX_COUNTS = new int[] {1};
    public static final int[] MEDIUM_COUNTS = new int[] {1, 0};
    public int itemCount = 0;

    public b_2 createKeylineState(ContainerState state, View child) {
        float availableSpace = (float)state.getContainerHeight();
        if (state.isHorizontal()) {
            availableSpace = (float)state.getContainerWidth();
        }

        RecyclerView.q_2 layoutParams = (RecyclerView.q_2)child.getLayoutParams();
        // The child's margins along the scroll axis are added to each size derived below.
        float desiredSmallSize = (float)(layoutParams.topMargin + layoutParams.bottomMargin);
        float measuredSize = (float)child.getMeasuredHeight();
        if (state.isHorizontal()) {
            desiredSmallSize = (float)(layoutParams.leftMargin + layoutParams.rightMargin);
            measuredSize = (float)child.getMeasuredWidth();
        }

        float minSmallSize = this.getMinSize() + desiredSmallSize;
        float maxSmallSize = Math.max(this.getMaxSize() + desiredSmallSize, minSmallSize);
        float defaultLargeSize = Math.min(measuredSize + desiredSmallSize, availableSpace);
        // Starts from a third of the measured size; for example, a measured size of 300 with zero
        // margins and wide enough bounds gives 100.
        float defaultSmallSize = MathUtils.clamp(measuredSize / 3.0F + desiredSmallSize, minSmallSize + desiredSmallSize, maxSmallSize + desiredSmallSize);
        float mediumSize = (defaultLargeSize + defaultSmallSize) / 2.0F;
        int[] smallCounts = MAX_COUNTS;
        // When there is too little room for two minimum-size small items, no small item is used.
        if (availableSpace < minSmallSize * 2.0F) {
            smallCounts = new int[] {0};
        }

        int[] mediumCounts = MEDIUM_COUNTS;
        // With layout direction 1, every small and medium count is doubled.
        if (state.getLayoutDirection() == 1) {
            smallCounts = doubleValues(smallCounts);
            mediumCounts = doubleValues(mediumCounts);
        }

        float mediumSizes = (float)a_2.i(mediumCounts) * mediumSize;
        float extraSpaceForSmallItems = availableSpace - mediumSizes - (float)a_2.i(smallCounts) * maxSmallSize;
        int minNumOfLargeItems = (int)Math.max(1.0D, Math.floor(extraSpaceForSmallItems / defaultLargeSize));
        int maxNumOfLargeItems = (int)Math.ceil((double)(availableSpace / defaultLargeSize));
        int largeCountArrageSetsNum = maxNumOfLargeItems - minNumOfLargeItems + 1;
        int[] largeCounts = new int[largeCountArrageSetsNum];

        // Candidate large counts run from maxNumOfLargeItems down to minNumOfLargeItems; with 3
        // and 1 this gives {3, 2, 1}, so findBest tries more large items first.
        for(int i = 0; i < largeCountArrageSetsNum; ++i) {
            largeCounts[i] = maxNumOfLargeItems - i;
        }

        Arrangement defaultArrangement = Arrangement.findBest(availableSpace, defaultSmallSize, minSmallSize, maxSmallSize, smallCounts, mediumSize, mediumCounts, defaultLargeSize, largeCounts);
        this.itemCount = defaultArrangement.getCount();
        // Trimming only changes counts, so findBest runs again with the trimmed counts to
        // recompute sizes that fit the space.
        if (this.trimArrangement(defaultArrangement, state.getScrollOffset())) {
            defaultArrangement = Arrangement.findBest(availableSpace, defaultSmallSize, minSmallSize, maxSmallSize, new int[] {defaultArrangement.smallCount}, mediumSize, new int[] {defaultArrangement.mediumCount}, defaultLargeSize, new int[] {defaultArrangement.largeCount});
        }

        return a_2.d(child.getContext(), desiredSmallSize, availableSpace, defaultArrangement, state.getLayoutDirection());
    }

    public boolean shouldRefreshKeylineState(ContainerState state, int scrolledItems) {
        // True when the scroll offset and scrolledItems lie on opposite sides of itemCount.
        return scrolledItems < this.itemCount && state.getScrollOffset() >= this.itemCount || scrolledItems >= this.itemCount && state.getScrollOffset() < this.itemCount;
    }

    public boolean trimArrangement(Arrangement arrangement, int numOfVisibleItems) {
        // Removes small items first, then medium items while more than one remains; large items
        // are never removed. Example: 1 small, 1 medium and 2 large with 2 visible removes only
        // the small item, leaving 3.
        int numForRemoval = arrangement.getCount() - numOfVisibleItems;
        // Fixed before the loop, so it is true when at least one item can go, even if fewer than
        // numForRemoval are actually removed.
        boolean removed = numForRemoval > 0 && (arrangement.smallCount > 0 || arrangement.mediumCount > 1);

        for(; numForRemoval > 0; --numForRemoval) {
            if (arrangement.smallCount > 0) {
                --arrangement.smallCount;
            } else if (arrangement.mediumCount > 1) {
                --arrangement.mediumCount;
            }
        }

        return removed;
    }
}
