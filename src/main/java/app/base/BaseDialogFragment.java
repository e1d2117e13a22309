/*
 * Thin wrappers over DialogFragment that give subclasses named calls for the tag, the child
 * fragment manager and dismissal.
 */
package app.base;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * The dialog fragment that the app's dialogs extend and that the dialog listeners receive.
 */
public class BaseDialogFragment extends DialogFragment {

    /** The tag the dialog was shown under; hosts tell their dialogs apart by it. */
    public String getDialogTag() {
        // Null when the dialog was shown without a tag.
        return getTag();
    }

    /** The manager for dialogs this one opens, so that they report back to it. */
    public FragmentManager getHostManager() {
        return getChildFragmentManager();
    }

    public void dismissDialog() {
        dismiss();
    }
}
