/*
 * Shows an alert dialog bound to a TechDisplayViewModel through ActionsBinding, with an apply
 * button that calls retry and a second button that only closes. Each of the view model's status,
 * error, action and pending streams drives one reaction: a settings-error alert, a factory-default
 * confirmation, an upgrade-check notice, and enabling apply from the loaded flag. onButtonClicked
 * tells those alerts apart by tag and calls connect or load on the same view model. It gets that
 * view model each time from a ViewModelProvider scoped to this fragment. Apply starts disabled,
 * and reconnectTech runs once the dialog is shown.
 */
package app.dialogs;

import com.talvero.R;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import app.binding.ActionsBinding;
import app.base.BaseDialogFragment;
import app.upgrade2.TechDisplayViewModel;

import com.talvero.controllers.DeviceManager;

public class AudioAdjusterDialogFragment extends BaseDialogFragment implements DialogClickListener, DialogDismissListener {

  /**
   * onButtonClicked uses these tags to tell the three child alerts apart, so each tag must stay
   * distinct. The display key is read back in onCreateDialog.
   */
  private static final String T1_READ_SETTINGS_KEY = "com.talvero.fragments.dialogs.AudioAdjusterDialogFragment.T1_READ_SETTINGS_KEY";
  private static final String T1_SETTINGS_ERROR_DIALOG_TAG = "com.talvero.fragments.dialogs.AudioAdjusterDialogFragment.T1_SETTINGS_ERROR_DIALOG_TAG";
  private static final String T1_FACTORY_DEFAULT_DIALOG_TAG = "com.talvero.fragments.dialogs.AudioAdjusterDialogFragment.T1_FACTORY_DEFAULT_DIALOG_TAG";
  private static final String T1_V1_DISPLAY_ON_STARTUP_KEY = "com.talvero.fragments.dialogs.AudioAdjusterDialogFragment.T1_V1_DISPLAY_ON_STARTUP_KEY";
  private static final String T1_CHECK_FOR_UPGRADE_TAG = "com.talvero.fragments.dialogs.AudioAdjusterDialogFragment.T1_CHECK_FOR_UPGRADE_TAG";

  /**
   * Assigned in the show listener once the dialog's buttons exist. It is null before that, which
   * is why updatePositiveButton checks it.
   */
  public Button positiveButton = null;

  /**
   * Runs for each status value. A null value is ignored; any other string becomes the message of
   * an alert with retry and cancel buttons, tagged for onButtonClicked.
   */
  private void showSettingsError(String status) {
    if (status != null) {
      new AlertDialogFragment.AlertDialogBuilder(getActivity())
          .setIconId(android.R.drawable.ic_dialog_alert)
          .setTitleRes(R.string.tech_display_error_title)
          .setMessage(status)
          .setPositiveButtonRes(R.string.retry)
          .setNegativeButtonRes(R.string.cancel)
          .show(getHostManager(), T1_SETTINGS_ERROR_DIALOG_TAG);
    }
  }

  /**
   * The Void value is unused, so any emission on the error stream shows this confirmation. Its OK
   * button leads to load in onButtonClicked.
   */
  private void showFactoryDefaultConfirm(Void state) {
    new AlertDialogFragment.AlertDialogBuilder(getActivity())
        .setIconId(android.R.drawable.ic_dialog_alert)
        .setTitleRes(R.string.tech_display_title)
        .setMessageRes(R.string.tech_display_factory_default_message)
        .setPositiveButtonRes(R.string.ok_button)
        .setNegativeButtonRes(R.string.cancel)
        .show(getHostManager(), T1_FACTORY_DEFAULT_DIALOG_TAG);
  }

  /**
   * Has only an OK button, and onButtonClicked does nothing for this tag, so the alert only
   * informs the user.
   */
  public final void showUpgradeCheck(Void state) {
    new AlertDialogFragment.AlertDialogBuilder(getActivity())
        .setIconId(android.R.drawable.ic_dialog_alert)
        .setTitleRes(R.string.tech_display_title)
        .setMessageRes(R.string.tech_display_upgrade_check_message)
        .setPositiveButtonRes(R.string.ok_button)
        .show(getHostManager(), T1_CHECK_FOR_UPGRADE_TAG);
  }

  /**
   * Pending emissions carry no value, so the enabled state is read again from viewModel.loaded
   * each time. Emissions that arrive before the dialog is shown are skipped, because
   * positiveButton is still null.
   */
  public final void updatePositiveButton(TechDisplayViewModel viewModel, Void state) {
    if (positiveButton != null) {
      // The positive button tracks the loaded flag from the view model.
      positiveButton.setEnabled(viewModel.loaded.get());
    }
  }

  /**
   * Puts both flags into the arguments Bundle, so they survive fragment re-creation.
   * onCreateDialog reads only the display flag, into viewModel.defaultFlag.
   */
  public static AudioAdjusterDialogFragment newInstance(boolean readSettingsOnStartup, boolean displayOnStartup) {
    AudioAdjusterDialogFragment fragment = new AudioAdjusterDialogFragment();
    Bundle args = new Bundle();
    args.putBoolean(T1_READ_SETTINGS_KEY, readSettingsOnStartup);
    args.putBoolean(T1_V1_DISPLAY_ON_STARTUP_KEY, displayOnStartup);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    LayoutInflater inflater = LayoutInflater.from(getActivity());
    ActionsBinding binding = ActionsBinding.inflate(inflater);
    // Scoped to this fragment, so onConfirm and onButtonClicked get this same instance from their
    // own ViewModelProvider calls.
    TechDisplayViewModel viewModel = new ViewModelProvider(this).get(TechDisplayViewModel.class);

    binding.setViewModel(viewModel);
    Bundle args = getArguments();

    if (args != null) {
      // getBoolean gives false when the key is absent.
      viewModel.defaultFlag.set(args.getBoolean(T1_V1_DISPLAY_ON_STARTUP_KEY));
    }

    // Each observer uses this fragment as its lifecycle owner, so updates stop when the fragment
    // is destroyed.
    viewModel.getStatusData().observe(this, this::showSettingsError);
    viewModel.getErrorData().observe(this, this::showFactoryDefaultConfirm);
    viewModel.getActionData().observe(this,this::showUpgradeCheck);
    viewModel.getPendingData().observe(this, state -> updatePositiveButton(viewModel, state));

    // The positive button runs onConfirm. The negative button has no listener, so it only closes
    // the dialog.
    Dialog dialog = new AlertDialog.Builder(getActivity())
        .setPositiveButton(getString(R.string.tech_display_apply), (DialogInterface dialog1, int which) -> onConfirm(dialog1, which))
        .setNegativeButton(getString(R.string.ok), null)
        .setView(binding.getRoot())
        .create();

    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface ignored) {
        // An AlertDialog's buttons can only be fetched after it is shown, so it happens here.
        positiveButton = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setEnabled(false);
        // Runs after the button is disabled, so any pending update it triggers comes after
        // setEnabled(false) and is not overwritten.
        viewModel.reconnectTech();
      }
    });

    return dialog;
  }

  public final void onConfirm(DialogInterface dialog, int which) {
    // Returns the same fragment-scoped view model that onCreateDialog created.
    TechDisplayViewModel viewModel = new ViewModelProvider(this).get(TechDisplayViewModel.class);
    viewModel.retry();
  }

  /**
   * Handles button clicks from the alert dialogs shown by this fragment.
   */
  @Override
  public void onButtonClicked(BaseDialogFragment dialog, DialogInterface dialogInterface, int which) {
    // A dialog without a tag is ignored.
    String tag = dialog.getTag();
    if (tag != null) {
      if (tag.equals(T1_SETTINGS_ERROR_DIALOG_TAG)) {
        // Positive reconnects; negative closes this dialog.
        if (which == DialogInterface.BUTTON_POSITIVE) {
          // DeviceManager is looked up from the current context on each retry, then handed to
          // connect on the shared view model.
          Context context = getContext();
          DeviceManager deviceManager = DeviceManager.getInstance(context);
          TechDisplayViewModel viewModel = new ViewModelProvider(this).get(TechDisplayViewModel.class);
          viewModel.connect(deviceManager);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
          dismiss();
        }
      }
      // OK on the factory-default confirmation calls load; cancel does nothing.
      if (tag.equals(T1_FACTORY_DEFAULT_DIALOG_TAG)) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
          TechDisplayViewModel viewModel = new ViewModelProvider(this).get(TechDisplayViewModel.class);
          viewModel.load();
        }
      }
      if (tag.equals(T1_CHECK_FOR_UPGRADE_TAG)) {
        // No-op.
      }
    }
  }

  @Override
  public void onDismissed(BaseDialogFragment dialog, DialogInterface dialogInterface) {
    String tag = dialog.getTag();
    if (T1_SETTINGS_ERROR_DIALOG_TAG.equals(tag)) {
      // No-op.
    }
  }
}
