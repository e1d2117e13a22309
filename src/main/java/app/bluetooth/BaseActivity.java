/*
 * Base activity that turns device-manager callbacks into connection dialogs and sends dialog
 * button clicks back to the controller. onCreate fetches the controller. onStart switches to demo
 * mode when Bluetooth is missing or off, then attaches this activity as a listener, and onStop
 * detaches it; both steps are skipped while dialogSuppressed is set. Connection dialogs share one
 * fragment tag, so showing, dismissing and click routing all meet on that tag. Most listener
 * callbacks are empty so subclasses can override only the ones they need.
 */
package app.bluetooth;

import app.alerts.ExtendedPayload;
import app.alerts3.DeviceScanner;
import app.bluetooth.BluetoothSupport;
import app.bluetooth.ConnectionState;
import app.bluetooth.ConnectionType;
import app.dialogs.AlertDialogFragment;
import app.dialogs.DialogClickListener;
import app.dialogs.ProgressDialogFragment;
import app.logic.LogicMode;
import app.profile.Profile;
import app.status.DeviceStatus;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.talvero.controllers.DeviceManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.base.BaseDialogFragment;

import com.talvero.R;

public abstract class BaseActivity
  extends AppCompatActivity
  implements DeviceManager.Listener, DialogClickListener
  {
  /**
   * When true, onStart neither checks the adapter nor attaches the listener, and onStop does not
   * detach; onDestroy resets it to false.
   */
  public boolean dialogSuppressed = false;
  
  /**
   * Assigned in onCreate, so every callback and later lifecycle method that uses it relies on
   * onCreate having run first.
   */
  public DeviceManager controller;

  /**
   * Called from onPause unless the activity is only being recreated for a configuration change.
   */
  public void dismissConnectionDialogs()
  {
    dismissDialog("com.talvero.ui.activities.CONNECTION_DIALOG_TAG");
    dismissDialog("com.talvero.activities.CORRUPTED_V1_GEN2_DIALOG_TAG");
  }
  
  /**
   * Pending transactions are not run first, unlike in removeDialog, so a dialog whose show
   * transaction is still pending is reported as absent.
   */
  public boolean hasDialog(String dialogTag)
  {
    return getSupportFragmentManager().findFragmentByTag(dialogTag) != null;
  }
  
  @Override
  public boolean isSilent()
  {
    return false;
  }
  
  @Override
  public void onAlert(ExtendedPayload extendedPayload) {}
  
  @Override
  public void onBogeyModeChanged(LogicMode logicMode) {}
  
  @Override
  public void onConnecting() {}
  
  @Override
  public void onConnectionStateChanged(ConnectionState connectionState, boolean isSilent)
  {
    // The corrupted-device dialog is closed on every state change, before the switch looks at the
    // new state.
    dismissDialog("com.talvero.activities.CORRUPTED_V1_GEN2_DIALOG_TAG");
    switch (connectionState)
    {
    default: 
      break;
    case ConnectionLost: 
      // Any earlier connection dialog, such as the connecting progress, is removed so the alert
      // can take the same tag; its positive button reaches startConnection through
      // onButtonClicked.
      dismissDialog("com.talvero.ui.activities.CONNECTION_DIALOG_TAG");
      new AlertDialogFragment.AlertDialogBuilder(this).setTitleRes(R.string.status_connection_lost).setMessageRes(R.string.connection_lost_message).setPositiveButtonRes(R.string.reconnect).setNegativeButtonRes(R.string.ok).setCancelable(false).show(getSupportFragmentManager(), "com.talvero.ui.activities.CONNECTION_DIALOG_TAG");
      break;
    case ConnectionFailed: 
      dismissDialog("com.talvero.ui.activities.CONNECTION_DIALOG_TAG");
      new AlertDialogFragment.AlertDialogBuilder(this).setTitleRes(R.string.connection_failed_title).setMessageRes(R.string.connection_failed_message).setPositiveButtonRes(R.string.retry).setNegativeButtonRes(R.string.ok).setCancelable(false).show(getSupportFragmentManager(), "com.talvero.ui.activities.CONNECTION_DIALOG_TAG");
      // The fallback is requested right after the failure dialog is shown, without waiting for a
      // button click.
      controller.connectFallback();
      break;
    case Connecting: 
      // A silent connect shows no progress dialog, and a silent Connected leaves any existing
      // dialog in place. A shown one replaces the previous connection dialog, as above.
      if (!isSilent) {
        dismissDialog("com.talvero.ui.activities.CONNECTION_DIALOG_TAG");
        new ProgressDialogFragment.Builder(this).setTitleRes(R.string.status_connecting).setMessage(getString(R.string.connecting_to_device, BluetoothSupport.getDisplayName(controller.getDevice()))).setNegativeButtonRes(R.string.cancel).setIndeterminate(true).setCancelable(false).show(getSupportFragmentManager(), "com.talvero.ui.activities.CONNECTION_DIALOG_TAG");
        break;
      }
      break;
    case Connected: 
      // A non-silent Connected only closes the connecting progress dialog; a silent one leaves it
      // alone.
      if (!isSilent) {
        dismissDialog("com.talvero.ui.activities.CONNECTION_DIALOG_TAG");
      }
      break;
    }
  }
  
    @Override
    public void onError(String message) {}

    @Override
    public void onNameChanged(String name) {}
  
  @Override
  public void onProfileLoaded(Profile profile)
  {
  }
  
  @Override
  public void onProgress(int progress) {}
  
  @Override
  public void onRefresh() {}
  
  @Override
  public void onStatusChanged(DeviceStatus status) {}
  
  @Override
  public void onVersionChanged(double version) {}
  
  // Removes the fragment with the given tag, if there is one
  public void removeDialog(String dialogTag, boolean allowStateLoss)
  {
      FragmentManager fragmentManager = getSupportFragmentManager();
      // A dialog shown just before (its transaction still pending) is found and removed too.
      fragmentManager.executePendingTransactions();
      Fragment fragment = fragmentManager.findFragmentByTag(dialogTag);

    if (fragment != null) {
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      fragmentTransaction.remove(fragment);

      // commit throws IllegalStateException once the activity state has been saved, while
      // commitAllowingStateLoss does not; dismissDialog always passes false.
      if (allowStateLoss) {
          fragmentTransaction.commitAllowingStateLoss();
      } else {
          fragmentTransaction.commit();
      }
    }
  }
  
  public void setDialogSuppressed(boolean suppressed)
  {
    this.dialogSuppressed = suppressed;
  }
  
    /**
     * Commits without allowing state loss, so calling this after the activity state has been saved
     * throws.
     */
    public void dismissDialog(String dialogTag)
    {
        removeDialog(dialogTag, false);
    }

  @Override
  public void onCreate(Bundle bundle)
  {
      super.onCreate(bundle);
      // Fetched here so that onStart, which runs later, can use it.
      controller = DeviceManager.getInstance(this);
  }
  
  @Override
  public void onDeviceListChanged(DeviceScanner scanner) {}
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    this.dialogSuppressed = false;
  }
  
  @Override
  public boolean onCommand(String command) {
      return false;
  }

  @Override
  public void onPause()
  {
    super.onPause();
    
    // During a rotation or other configuration change the dialogs are kept for the recreated
    // activity; on any other pause they are closed.
    if (!this.isChangingConfigurations()) {
      this.dismissConnectionDialogs();
    }
  }
  
  @Override
  public void onProfileChanged(Profile profile) {}
  
    @Override
    public void onButtonClicked(BaseDialogFragment dialog, DialogInterface dialogInterface, int which) {
        // Only the connection dialog's buttons act: the positive button (Reconnect or Retry)
        // starts a connection, and every other button (OK, or Cancel on the progress dialog) calls
        // connectFallback. Other tags fall through and do nothing.
        String dialogTag = dialog.getTag();

        switch (dialogTag) {
            case "com.talvero.ui.activities.CONNECTION_DIALOG_TAG": {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    controller.startConnection();
                } else {
                    controller.connectFallback();
                }
            }
        }
    }

    @Override
    public boolean wantsUi() {
        return false;
    }

    @Override
  public void onStart()
  {
    super.onStart();
    
    if (!this.dialogSuppressed)
    {
      BluetoothAdapter adapter = BluetoothSupport.getAdapter(this);
      // A null adapter means the device has no Bluetooth, and a disabled one means it is turned
      // off. Both cases store a null demo device, and the toast names which case applies.
      if (adapter == null || !adapter.isEnabled()) {
          // Without a usable adapter, fall back to demo mode
          controller.storeAndSetDevice(null, ConnectionType.Demo);
          Toast.makeText(this, adapter == null ? R.string.bluetooth_not_available : R.string.bluetooth_off, Toast.LENGTH_SHORT).show();
      }

      // Attached on every unsuppressed start and undone by detachListener in onStop.
      controller.attachListener(this);
    }
  }
  
  @Override
  public void onStop()
  {
    super.onStop();
    
    if (!this.dialogSuppressed)
    {
      // The flag tells the controller whether this stop is part of a configuration change.
      controller.detachListener(this, this.isChangingConfigurations());
    }
  }
  
  // Replaces any fragment already shown under the tag with the given dialog
  public void showDialog(BaseDialogFragment dialog, String dialogTag)
  {
    FragmentManager fragmentManager = this.getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    Fragment existing = fragmentManager.findFragmentByTag(dialogTag);
    
    // The old fragment's removal goes into the same transaction as the new dialog, and that
    // transaction is put on the back stack, so popping it takes the new dialog away and restores
    // the old one.
    if (existing != null)
    {
      fragmentTransaction.remove(existing);
      fragmentTransaction.addToBackStack(null);
    }
    
    // DialogFragment.show adds the dialog under the tag and commits the transaction.
    dialog.show(fragmentTransaction, dialogTag);
  }
  
  public void setupToolbar()
  {
    // If the layout has no view with this id, null is passed on, and the null check in the
    // overload covers the case where no action bar results.
    setupToolbar((Toolbar) this.findViewById(R.id.toolbar));
  }

  public void setupToolbar(Toolbar toolbar)
  {
    this.setSupportActionBar(toolbar);
    ActionBar actionBar = this.getSupportActionBar();
    
    if (actionBar != null)
    {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_down_black_24dp);
    }
  }
  
}
