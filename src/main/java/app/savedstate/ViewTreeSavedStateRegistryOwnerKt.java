/*
 * Stores a saved-state registry owner on a view under the ViewIds.ownerTagId key, so it can be
 * looked up from that view later.
 */
package app.savedstate;

import android.view.View;

import androidx.savedstate.SavedStateRegistryOwner;

import kotlin.jvm.internal.Intrinsics;

public abstract class ViewTreeSavedStateRegistryOwnerKt {
  public static final void setViewTreeSavedStateRegistryOwner(View view, SavedStateRegistryOwner savedStateRegistryOwner) {
    Intrinsics.checkNotNullParameter(view, "<this>");
    view.setTag(ViewIds.ownerTagId, savedStateRegistryOwner);
  }
}
