/*
 * Links a SavedStateRegistry to its owner's lifecycle. performAttach must run while the owner is
 * still INITIALIZED: it registers a Recreator observer and attaches the registry. performRestore
 * attaches on demand if needed and must be called before STARTED. performSave writes the registry
 * into the given bundle. The companion's create is the factory.
 */
package app.savedstate;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

import d2.k_2;

public final class SavedStateRegistryController {
  public static final Companion Companion = new Companion(null);
  
  public final SavedStateRegistryOwner owner;
  public final SavedStateRegistry savedStateRegistry;
  /**
   * Set only after performAttach succeeds, so performRestore attaches at most once.
   */
  public boolean attached;
  
  /**
   * The marker argument is ignored; this simply delegates.
   */
  public SavedStateRegistryController(SavedStateRegistryOwner owner, d2.g_2 marker) {
    this(owner);
  }
  
  public SavedStateRegistryController(SavedStateRegistryOwner owner) {
    this.owner = owner;
    this.savedStateRegistry = new SavedStateRegistry();
  }
  
  public static final SavedStateRegistryController create(SavedStateRegistryOwner owner) {
    return Companion.create(owner);
  }
  
  public final SavedStateRegistry getSavedStateRegistry() {
    return this.savedStateRegistry;
  }
  
  public final void performAttach() {
    Lifecycle lifecycle = this.owner.getLifecycle();

    if (lifecycle.getCurrentState() != Lifecycle.State.INITIALIZED) {
      throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
    } else {
      lifecycle.addObserver(new Recreator(this.owner));
      this.savedStateRegistry.attach(lifecycle);
      this.attached = true;
    }
  }
  
  public final void performRestore(Bundle bundle) {
    if (!this.attached) {
      // The lazy attach still requires INITIALIZED, so the first restore called later than that
      // fails inside performAttach.
      this.performAttach();
    }
    Lifecycle lifecycle = this.owner.getLifecycle();
    // For example, an owner in CREATED is restored, while one in STARTED or RESUMED makes this
    // throw.
    if (!lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
      this.savedStateRegistry.restore(bundle);
    } else {
      String message = "performRestore cannot be called when owner is " + lifecycle.getCurrentState();
      throw new IllegalStateException(message.toString());
    }
  }
  
  public final void performSave(Bundle bundle) {
    k_2.e(bundle, "outBundle");
    this.savedStateRegistry.save(bundle);
  }
  
  public static final class Companion {
  public Companion() {
  }
  
    public final SavedStateRegistryController create(SavedStateRegistryOwner owner) {
      k_2.e(owner, "owner");
      // A null marker selects the delegating constructor.
      return new SavedStateRegistryController(owner, null);
  }
  
  public Companion(d2.g_2 marker) {
      this();
   }
 }
}
