/*
 * Shows a platform AlertDialog whose title, message, icon, cancelable flag and up to three buttons
 * are all read from the fragment arguments, which the nested AlertDialogBuilder fills under fixed
 * string keys. Button clicks, cancels and dismisses are forwarded to a host: the parent fragment
 * if there is one, otherwise the activity. Each host is checked first for this package's listener
 * interfaces and then for the plain DialogInterface ones. The arguments must be set before the
 * dialog is created, because onCreateDialog reads them without a null check. Hosts can read back a
 * Bundle or Parcelable that was attached at build time.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.FragmentManager;
import app.base.BaseDialogFragment;

public class AlertDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments come from AlertDialogBuilder.build(); a fragment created without them fails
        // here with a NullPointerException on the first get.
        final Bundle dialogArguments = getArguments();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(dialogArguments.getString("DIALOG_TITLE"))
                .setMessage(dialogArguments.getString("DIALOG_MESSAGE"));

        // The true default applies only when the key is absent. AlertDialogBuilder always writes
        // the key, and its field starts false, so a built dialog is non-cancelable unless
        // setCancelable(true) was called.
        final boolean isCancelable = dialogArguments.getBoolean("DIALOG_CANCELABLE", true);
        builder.setCancelable(isCancelable);
        // The flag is also set on the fragment, because the DialogFragment applies its own
        // cancelable flag to the dialog it hosts and would otherwise override the builder's value.
        setCancelable(isCancelable);

        final int iconId = dialogArguments.getInt("DIALOG_ICON_ID");
        // 0 is never a valid resource id and is what the builder writes when setIconId was not
        // called, so it means no icon.
        if (iconId != 0) {
            builder.setIcon(iconId);
        }

        final String positiveText = dialogArguments.getString("DIALOG_BTN_POS", null);
        // The builder writes null for unset button texts, so each button appears only when its
        // text was given. All three buttons share this fragment as listener, and onClick tells
        // them apart by which.
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, this);
        }

        final String negativeText = dialogArguments.getString("DIALOG_BTN_NEG", null);
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, this);
        }

        final String neutralText = dialogArguments.getString("DIALOG_BTN_NEUTRAL", null);
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, this);
        }

        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Returns the Bundle given to setDialogBundle, or null if none was set; host callbacks receive
     * this fragment, so they can read it from there.
     */
    public Bundle getDialogBundle() {
        Bundle args = getArguments();
        return args.getBundle("DIALOG_BUNDLE");
    }

    /**
     * Returns the Parcelable given to setParcelable, or null if none was set.
     */
    public Parcelable getDialogParcelable() {
        Bundle args = getArguments();
        return args.getParcelable("DIALOG_PARCELABLE");
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        final Object parentHost = getParentFragment();
        // A parent fragment takes priority. Because of the return below, the activity is not
        // notified when a parent exists, even if that parent implements neither listener.
        if (parentHost != null) {
            // The package's listener, which also receives this fragment, is preferred over the
            // platform one; a host implementing both gets only the first call.
            if (parentHost instanceof DialogCancelListener) {
                ((DialogCancelListener) parentHost).onCancelled(this, dialog);
            } else if (parentHost instanceof DialogInterface.OnCancelListener) {
                ((DialogInterface.OnCancelListener) parentHost).onCancel(dialog);
            }

            return;
        }

        // Reached only when this dialog is not nested in a fragment; an activity implementing
        // neither interface is skipped without error.
        final Object hostActivity = getActivity();
        if (hostActivity instanceof DialogCancelListener) {
            ((DialogCancelListener) hostActivity).onCancelled(this, dialog);
        } else if (hostActivity instanceof DialogInterface.OnCancelListener) {
            ((DialogInterface.OnCancelListener) hostActivity).onCancel(dialog);
        }
    }

    /**
     * which is the DialogInterface button constant, e.g. BUTTON_NEGATIVE (-2) for the negative
     * button. Routing follows the same parent-then-activity order as onCancel.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        final Object parentHost = getParentFragment();
        if (parentHost != null) {
            if (parentHost instanceof DialogClickListener) {
                ((DialogClickListener) parentHost).onButtonClicked(this, dialog, which);
            } else if (parentHost instanceof DialogInterface.OnClickListener) {
                ((DialogInterface.OnClickListener) parentHost).onClick(dialog, which);
            }

            return;
        }

        final Object hostActivity = getActivity();
        if (hostActivity instanceof DialogClickListener) {
            ((DialogClickListener) hostActivity).onButtonClicked(this, dialog, which);
        } else if (hostActivity instanceof DialogInterface.OnClickListener) {
            ((DialogInterface.OnClickListener) hostActivity).onClick(dialog, which);
        }
    }

    /**
     * The platform dismisses a dialog after cancelling it, so a host listening for both events
     * hears the cancel first and then this.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        final Object parentHost = getParentFragment();
        if (parentHost != null) {
            if (parentHost instanceof DialogDismissListener) {
                ((DialogDismissListener) parentHost).onDismissed(this, dialog);
            } else if (parentHost instanceof DialogInterface.OnDismissListener) {
                ((DialogInterface.OnDismissListener) parentHost).onDismiss(dialog);
            }

            return;
        }

        final Object hostActivity = getActivity();
        if (hostActivity instanceof DialogDismissListener) {
            ((DialogDismissListener) hostActivity).onDismissed(this, dialog);
        } else if (hostActivity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) hostActivity).onDismiss(dialog);
        }
    }

    /**
     * Collects dialog settings in public fields and turns them into the argument Bundle. The
     * Context is used only by the resource setters, which resolve strings right away, so the
     * fragment receives plain text.
     */
    public static class AlertDialogBuilder {
        public final Context context;
        public String title;
        public String message;
        public String positiveText;
        public String negativeText;
        public String neutralText;
        public boolean cancelable;
        public int iconId;
        public Bundle bundle;
        public Parcelable parcelable;

        public AlertDialogBuilder(Context context) {
            this.context = context;
        }

        /**
         * Each call creates a new fragment with a fresh Bundle, so one builder can produce several
         * independent dialogs.
         */
        public AlertDialogFragment build() {
            final AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setArguments(buildBundle());
            return dialog;
        }

        /**
         * Every key is written, including null texts and a zero icon. This is why onCreateDialog
         * treats null texts and icon 0 as unset instead of testing whether the key exists.
         */
        public Bundle buildBundle() {
            final Bundle args = new Bundle();

            args.putString("DIALOG_TITLE", title);
            args.putString("DIALOG_MESSAGE", message);
            args.putString("DIALOG_BTN_POS", positiveText);
            args.putString("DIALOG_BTN_NEG", negativeText);
            args.putString("DIALOG_BTN_NEUTRAL", neutralText);
            args.putInt("DIALOG_ICON_ID", iconId);
            args.putBoolean("DIALOG_CANCELABLE", cancelable);

            args.putParcelable("DIALOG_PARCELABLE", parcelable);
            args.putBundle("DIALOG_BUNDLE", bundle);

            return args;
        }

        public AlertDialogBuilder setDialogBundle(Bundle bundle) {
            this.bundle = bundle;
            return this;
        }

        public AlertDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public AlertDialogBuilder setIconId(int iconId) {
            this.iconId = iconId;
            return this;
        }

        public AlertDialogBuilder setMessageRes(int rid) {
            this.message = context.getString(rid);
            return this;
        }

        /**
         * Formats the string resource with args as String.format would, e.g. a resource "%1$d
         * devices" with 3 gives "3 devices".
         */
        public AlertDialogBuilder setMessageFormat(int rid, Object... args) {
            this.message = context.getString(rid, args);
            return this;
        }

        public AlertDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public AlertDialogBuilder setNegativeButtonRes(int rid) {
            this.negativeText = context.getString(rid);
            return this;
        }

        public AlertDialogBuilder setNeutralButtonRes(int rid) {
            this.neutralText = context.getString(rid);
            return this;
        }

        public AlertDialogBuilder setParcelable(Parcelable parcelable) {
            this.parcelable = parcelable;
            return this;
        }

        public AlertDialogBuilder setPositiveButtonRes(int rid) {
            this.positiveText = context.getString(rid);
            return this;
        }

        public AlertDialogBuilder setPositiveButton(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public AlertDialogBuilder setTitleRes(int rid) {
            this.title = context.getString(rid);
            return this;
        }

        public AlertDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Builds the fragment and shows it through the given manager, with name as the fragment
         * tag. Using a parent fragment's child manager makes that fragment the callback target
         * instead of the activity.
         */
        public AlertDialogFragment show(FragmentManager fm, String name) {
            final AlertDialogFragment dialog = build();
            dialog.show(fm, name);
            return dialog;
        }
    }
}
