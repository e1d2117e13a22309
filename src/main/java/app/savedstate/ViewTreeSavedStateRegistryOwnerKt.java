package app.savedstate;

import android.view.View;

import d2.k_2;

public abstract class ViewTreeSavedStateRegistryOwnerKt {
  /**
   * Stores the owner, null included, on this view under ViewIds.ownerTagId.
   */
  public static final void setViewTreeSavedStateRegistryOwner(View view, SavedStateRegistryOwner savedStateRegistryOwner) {
    k_2.e(view, "<this>");
    view.setTag(ViewIds.ownerTagId, savedStateRegistryOwner);
  }
}
