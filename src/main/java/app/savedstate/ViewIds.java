package app.savedstate;

/** Contains identifiers used to attach owner on a [View]. */
public abstract class ViewIds {
  /**
   * Key under which setViewTreeSavedStateRegistryOwner stores the owner as a view tag.
   */
  public static final int ownerTagId = 2131362530;
}
