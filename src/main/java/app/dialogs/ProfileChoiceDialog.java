package app.dialogs;

import com.talvero.R;

import app.profile.Profile;
import app.base.BaseDialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.Fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog that is used for selecting a profile.
 */
public class ProfileChoiceDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

	/**
	 * Factory function for creating a new instance of {@link ProfileChoiceDialog}.
	 * @param profiles
	 * 		A {@link List} of {@link Profile} objects to be
	 * 		displayed to the end user.
	 * @param cancelable
	 * 		A <code>boolean</code> value indicating whether the dialog can be cancelled. When
	 * 		<code>true</code>, the dialog can be cancelled by tapping outside the dialog
	 * 		bounds or by pressing the Back button.
	 * @return
	 * 		An instance of {@link ProfileChoiceDialog}.
	 */
	public static ProfileChoiceDialog newInstance(List profiles, boolean cancelable) {
		// Profiles must be an ArrayList for the cast; setCancelable also allows taps outside the
		// dialog to cancel.
		Bundle args = new Bundle();
		args.putParcelableArrayList(DIALOG_PROFILES_KEY, (ArrayList)profiles);
		args.putBoolean(DIALOG_CANCELABLE_KEY, cancelable);
		ProfileChoiceDialog dlg = new ProfileChoiceDialog();
		dlg.setArguments(args);
		return dlg;
	}

	/**
	 * Inherited from {@link BaseDialogFragment#onCreateDialog(Bundle)}. Creates an instance
	 * of {@link AlertDialog} whose message body holds the list of profiles.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();

		boolean cancelable = args.getBoolean(DIALOG_CANCELABLE_KEY);
		setCancelable(cancelable);

		// The list is captured in the click lambda, so the chosen position maps to the profile at
		// the same index.
		List profiles = args.getParcelableArrayList(DIALOG_PROFILES_KEY);
		String[] labels = new String[profiles.size()];
		for (int i = 0; i < labels.length; ++i) {
			Profile prof = (Profile)profiles.get(i);
			labels[i] = prof.getName();
		}

		AlertDialog dlg = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.select_profile)
				.setNegativeButton(R.string.cancel, null)
				.setItems(labels, null)
				.create();

		// Replacing the list's item listener stops the dialog from closing on its own when a
		// profile is picked. The host is responsible for dismissing it.
		ListView lv = dlg.getListView();
		lv.setOnItemClickListener((p, v, pos, id) -> onItemSelected(profiles, p, v, pos, id));

		return dlg;
	}	// onCreateDialog

	public final void onItemSelected(List profiles, AdapterView parent, View view, int position, long id) {
		Profile prof = (Profile)profiles.get(position);
		notifySelected(prof);
	}

	/**
	 * Notifies the host of the item selected by the user.
	 * @param profile
	 * 		The profile chosen by the user.
	 */
	public final void notifySelected(Profile profile) {
		Fragment host = getParentFragment();
		// Falls back to the activity only when the parent is not a listener; if neither is a
		// listener, the selection is dropped.
		if (host instanceof OnProfileSelectedListener) {
			((OnProfileSelectedListener)host).onProfileSelected(this, profile);
		} else {
			FragmentActivity host2 = getActivity();
			if (host2 instanceof OnProfileSelectedListener) {
				((OnProfileSelectedListener)host2).onProfileSelected(this, profile);
			}
		}
	}

	/**
	 * This handler is not attached to the builder in the code shown, so it runs only if it is set
	 * up somewhere else.
	 */
	@Override
	public void onClick(DialogInterface dlg, int button) {
		FragmentActivity host = getActivity();
		if (host instanceof DialogClickListener) {
			((DialogClickListener)host).onButtonClicked(this, dlg, button);
		} else if (host instanceof DialogInterface.OnClickListener) {
			((DialogInterface.OnClickListener)host).onClick(dlg, button);
		}
	}


	/**
	 * The listener interface that callers should implement in order to receive profile
	 * selection events.
	 */
	public interface OnProfileSelectedListener {
		/**
		 * Will be invoked when the user has selected a profile.
		 * @param dialog
		 * 		The dialog source of the event.
		 * @param profile
		 * 		The {@link Profile} chosen by the user.
		 */
		void onProfileSelected(BaseDialogFragment dialog, Profile profile);
	}

	private static final String DIALOG_PROFILES_KEY = "DIALOG_PROFILES";
	private static final String DIALOG_CANCELABLE_KEY = "DIALOG_CANCELABLE";
}
