package app.dialogs;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

import app.base.BaseDialogFragment;

/**
 * Dismiss callback that dialogs call on a parent fragment or host activity.
 */
public interface DialogDismissListener {

	/**
	 * Invoked when the user HAS DISMISSED the dialog's operation.
	 * @param dialog
	 * 		The dialog that has been dismissed.
	 * @param which
	 * 		A {@link DialogInterface} whose instance can be used if access to the
	 * 		{@link android.app.Dialog} is needed.
	 */
	void onDismissed(@NonNull BaseDialogFragment dialog, DialogInterface which);

}
