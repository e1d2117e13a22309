package app.dialogs;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

import app.base.BaseDialogFragment;

/**
 * Button-click callback that dialogs call on a host, identified by the tag of the fragment.
 */
public interface DialogClickListener {

	/**
	 * Invoked when the user has clicked a button in the dialog.
	 * @param dialog
	 * 		The dialog whose button has been clicked.
	 * @param which
	 * 		A {@link DialogInterface} whose instance can be used if access to the
	 * 		{@link android.app.Dialog} is needed.
	 * @param whichButton
	 * 		The identifier of the button that has been clicked.
	 */
	void onButtonClicked(@NonNull BaseDialogFragment dialog, DialogInterface which, int whichButton);

}
