package app.dialogs;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

import app.base.BaseDialogFragment;

/**
 * Cancel callback that dialogs call on a parent fragment or host activity.
 */
public interface DialogCancelListener {

	/**
	 * Invoked when the user HAS CANCELLED the dialog's operation.
	 * @param dialog
	 * 		The dialog that has been cancelled.
	 * @param which
	 * 		A {@link DialogInterface} whose instance can be used if access to the
	 * 		{@link android.app.Dialog} is needed.
	 */
	void onCancelled(@NonNull BaseDialogFragment dialog, DialogInterface which);

}
