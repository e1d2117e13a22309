/*
 * Wraps a platform ProgressDialog in a dialog fragment whose settings travel in the arguments
 * Bundle, so they survive re-creation. The nested Builder collects the title, message, button
 * texts and flags; build packs them into the Bundle, and onCreateDialog reads them back to set up
 * the dialog. Button clicks are passed to the hosting activity when it implements
 * DialogClickListener, or otherwise DialogInterface.OnClickListener.
 */
package app.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import app.base.BaseDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;

public class ProgressDialogFragment
  extends BaseDialogFragment
  implements DialogInterface.OnClickListener
{
  /**
   * Setters return the builder for chaining. The Res variants resolve string resources through
   * context at once, so only plain strings reach the Bundle.
   */
  public static class Builder {
    public final Context context;
    public String title;
    public String positiveText;
    public String negativeText;
    public String message;
    public boolean cancelable;
    public boolean indeterminate;

    public Builder(Context context) {
      this.context = context;
    }

    /**
     * Fields left unset go in as null strings and false flags. Because the key is always written,
     * cancelable is false here unless set, even though onCreateDialog falls back to true.
     */
    public ProgressDialogFragment build() {
      Bundle args = new Bundle();
      args.putString("DIALOG_TITLE", title);
      args.putString("MESSAGE", message);
      args.putString("DIALOG_POSITIVE", positiveText);
      args.putString("DIALOG_NEGATIVE", negativeText);
      args.putBoolean("DIALOG_CANCELABLE", cancelable);
      args.putBoolean("DIALOG_INDETERMINATE", indeterminate);
      ProgressDialogFragment dialog = new ProgressDialogFragment();
      dialog.setArguments(args);
      return dialog;
    }

    public Builder setCancelable(boolean cancelable) {
      this.cancelable = cancelable;
      return this;
    }

    public Builder setIndeterminate(boolean indeterminate) {
      this.indeterminate = indeterminate;
      return this;
    }

    public Builder setMessageRes(int resId) {
      this.message = context.getString(resId);
      return this;
    }

    public Builder setMessage(String message) {
      this.message = message;
      return this;
    }

    public Builder setNegativeButtonRes(int resId) {
      this.negativeText = context.getString(resId);
      return this;
    }

    public Builder setTitleRes(int resId) {
      this.title = context.getString(resId);
      return this;
    }

    public Builder setTitle(String title) {
      this.title = title;
      return this;
    }

    /**
     * Builds and shows the fragment in one step, returning it so the caller can later dismiss or
     * update it.
     */
    public ProgressDialogFragment show(FragmentManager fm, String tag) {
      ProgressDialogFragment dialog = build();
      dialog.show(fm, tag);
      return dialog;
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle args = getArguments();

    ProgressDialog dialog = new ProgressDialog(getActivity());
    dialog.setTitle(args.getString("DIALOG_TITLE"));
    dialog.setMessage(args.getString("MESSAGE"));

    boolean cancelable = args.getBoolean("DIALOG_CANCELABLE", true);
    dialog.setCancelable(cancelable);
    // The fragment flag is set as well, because DialogFragment applies its own cancelable setting
    // to the dialog it shows.
    setCancelable(cancelable);

    // A button is added only when its text was given. Both buttons send their clicks to onClick.
    String pb = args.getString("DIALOG_POSITIVE", null);
    if (pb != null) {
      dialog.setButton(DialogInterface.BUTTON_POSITIVE, pb, this);
    }

    String nb = args.getString("DIALOG_NEGATIVE", null);
    if (nb != null) {
      dialog.setButton(DialogInterface.BUTTON_NEGATIVE, nb, this);
    }
    // A missing key reads as false, which selects the horizontal bar style.
    boolean indeterminate = args.getBoolean("DIALOG_INDETERMINATE");
    dialog.setIndeterminate(indeterminate);
    dialog.setProgressStyle(indeterminate ?
        ProgressDialog.STYLE_SPINNER :
        ProgressDialog.STYLE_HORIZONTAL);
    return dialog;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    FragmentActivity activity = getActivity();
    // DialogClickListener takes priority. An activity that implements neither interface gets no
    // callback.
    if (activity instanceof DialogClickListener) {
      ((DialogClickListener)activity).onButtonClicked(this, dialogInterface, which);
    } else if (activity instanceof DialogInterface.OnClickListener) {
      ((DialogInterface.OnClickListener)activity).onClick(dialogInterface, which);
    }
  }
}
