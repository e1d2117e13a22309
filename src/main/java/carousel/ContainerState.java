/*
 * Geometry and scroll state of the carousel container, read by the strategies.
 */
package carousel;

public interface ContainerState {
   int getContainerWidth();

   int getContainerHeight();

   boolean isHorizontal();

   int getScrollOffset();

   int getLayoutDirection();
}
