package app.savedstate;

import com.talvero.R;

/** Contains identifiers used to attach owner on a [View]. */
public abstract class ViewIds {
  /**
   * Key under which setViewTreeSavedStateRegistryOwner stores the owner as a view tag.
   */
  public static final int ownerTagId = R.id.view_tree_saved_state_registry_owner;
}
