package app.dialogs;

import com.talvero.R;

import app.profile.Profile;
import app.base.BaseDialogFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A dialog that is used for selecting profiles to share.
 */
public class ProfileShareDialog extends BaseDialogFragment {

	//region Public functions

	/**
	 * Factory function for creating a new instance of {@link ProfileShareDialog}.
	 * @param profiles
	 * 		A {@link List} of {@link Profile} objects that will be displayed
	 * 		to the user.
	 * @return
	 * 		An instance of {@link ProfileShareDialog}.
	 */
	public static ProfileShareDialog newInstance(List profiles) {
		Bundle args = new Bundle();
		// The cast needs the caller to pass an ArrayList; any other List type throws.
		args.putParcelableArrayList(DIALOG_PROFILES_KEY, (ArrayList)profiles);
		ProfileShareDialog dlg = new ProfileShareDialog();
		dlg.setArguments(args);
		return dlg;
	}
	//endregion

	//region DialogInterface implementation

	/**
	 * Inherited from {@link BaseDialogFragment#onCreateDialog(Bundle)}.
	 * Constructs an {@link AlertDialog} that will display a list of profiles to be shared by the user.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		setCancelable(false);

		Bundle args = getArguments();
		profiles = args.getParcelableArrayList(DIALOG_PROFILES_KEY);
		// This array is passed to the list and shares its indexes with profiles; both are rebuilt
		// every time the dialog is created.
		selected = new boolean[profiles.size()];
		String labels[] = new String[profiles.size()];
		for (int i = 0; i < labels.length; ++i) {
			Profile profile = (Profile)profiles.get(i);
			labels[i] = profile.getName();
		}

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.share_files)
				.setMultiChoiceItems(labels, selected, (d, w, c) -> onItemChecked(d, w, c))
				.setPositiveButton(R.string.send, (d, w) -> onConfirmClicked(d, w))
				.setNegativeButton(R.string.cancel, null)
				.create();
	}	// onCreateDialog

	public final void onItemChecked(DialogInterface dlg, int item, boolean oldValue) {
		// The third argument is the new checked state, despite its name.
		selected[item] = oldValue;
	}

	public final void onConfirmClicked(DialogInterface dlg, int button) {
		List list = filterSelected(profiles, selected);
		shareProfiles(list);
	}
	//endregion

	//region Private functions

	/**
	 * Sends the profiles that the user has selected.
	 * @param profiles
	 * 		A {@link List} of {@link Profile} objects.
	 */
	public final void shareProfiles(List profiles) {
		Context context = getContext();

		if (profiles.isEmpty()) {
			Toast.makeText(context, R.string.no_profiles_selected, Toast.LENGTH_SHORT).show();
			return;
		}

		// Collect the file URIs of the selected profiles
		ArrayList profileFiles = new ArrayList();
		for (Object obj : profiles) {
			Profile profile = (Profile)obj;
			// The source field of every shared profile is changed before it is written out.
			profile.label = "A";
			File fullPath = Profile.writeToFile(context, profile);
			// Profiles whose file could not be written are skipped without any message.
			if (fullPath != null) {
				Uri uri = FileProvider.getUriForFile(context, EXPORT_AUTHORITY, fullPath);
				profileFiles.add(uri);
			}
		}	// for

		if (!profileFiles.isEmpty()) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

			shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			shareIntent.setType("text/x-json");
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, profileFiles);
			// Gives the receiving app read access to the content URIs from the FileProvider.
			shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			Intent chooser = Intent.createChooser(shareIntent, getString(R.string.email_profiles_chooser_text));
			startActivity(chooser);
		} else {
			Toast.makeText(context, R.string.no_profile_files, Toast.LENGTH_SHORT).show();
		}
	}

	public static final List filterSelected(List listSource, boolean[] filter) {
		List list = new ArrayList();
		// Walks the filter's length, so listSource must have at least as many entries as the
		// filter.
		for (int i = 0; i < filter.length; ++i) {
			if (filter[i]) {
				list.add(listSource.get(i));
			}
		}
		return list;
	}
	//endregion

	//region Fields
	public List profiles;
	public boolean[] selected;
	//endregion

	private static final String DIALOG_PROFILES_KEY = "DIALOG_PROFILES";
	/**
	 * Must match the authority of a FileProvider declared in the manifest, or getUriForFile
	 * throws.
	 */
	private static final String EXPORT_AUTHORITY = "com.talvero.files.provider";
}
