/*
 * Asks the user for one text value in an AlertDialog built around a single EditText, configured
 * from arguments that TextInputBuilder writes under prefixed keys. The text is submitted either by
 * the keyboard's Done action or by the positive button. Both paths end in deliverResult, which
 * hands the text to an InputListener host without dismissing the dialog. The host can therefore
 * reject the input with showError and keep the dialog open, or call dismiss once it accepts the
 * value. Negative and neutral clicks and cancels are routed to the parent fragment or activity as
 * in AlertDialogFragment.
 */
package app.dialogs;

import app.io.RadarUtils;
import com.talvero.R;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.FragmentManager;
import app.base.BaseDialogFragment;

public class TextInputDialogFragment extends BaseDialogFragment implements TextView.OnEditorActionListener, DialogInterface.OnClickListener {

    /**
     * Set in onCreateDialog and null before it; showErrorText checks for that null, so calling it
     * before the dialog exists has no effect.
     */
    public EditText editText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText editText = new EditText(getContext());
        editText.setOnEditorActionListener(this);
        // Labels the Done key and pairs it with IME_ACTION_DONE, the only action onEditorAction
        // handles.
        editText.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE);

        this.editText = editText;

        final Bundle dialogArguments = getArguments();
        // This key is only written when the builder's maxLines is not -1. A value of 1 or less
        // also makes the field single-line, so Enter triggers the editor action instead of
        // inserting a newline.
        if (dialogArguments.containsKey("com.talvero.fragments.dialogs.DIALOG_MAX_LINES")) {
            final int maxLines = dialogArguments.getInt("com.talvero.fragments.dialogs.DIALOG_MAX_LINES");
            editText.setMaxLines(maxLines);
            if (maxLines <= 1) {
                editText.setSingleLine(true);
            }
        }

        if (dialogArguments.containsKey("com.talvero.fragments.dialogs.DIALOG_MAX_CHARACTER_LENGTH")) {
            final int maxCharacterLength = dialogArguments.getInt("com.talvero.fragments.dialogs.DIALOG_MAX_CHARACTER_LENGTH");
            // Replaces any existing input filters with just this one; e.g. a length of 20 stops
            // typing or pasting past 20 characters.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxCharacterLength)});
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(editText);

        // As in AlertDialogFragment, TextInputBuilder always writes this key and its flag starts
        // false, so the true default applies only to arguments built elsewhere.
        final boolean isCancelable = dialogArguments.getBoolean("com.talvero.fragments.dialogs.DIALOG_CANCELABLE", true);
        builder.setCancelable(isCancelable);
        setCancelable(isCancelable);

        // A missing title gives null here, which leaves the dialog untitled.
        builder.setTitle(dialogArguments.getCharSequence("com.talvero.fragments.dialogs.DIALOG_TITLE"));

        if (dialogArguments.containsKey("com.talvero.fragments.dialogs.DIALOG_MESSAGE")) {
            builder.setMessage(dialogArguments.getCharSequence("com.talvero.fragments.dialogs.DIALOG_MESSAGE"));
        }

        // TextInputBuilder writes this key even when hint is null, in which case the field simply
        // gets no hint.
        if (dialogArguments.containsKey("com.talvero.fragments.dialogs.DIALOG_HINT")) {
            editText.setHint(dialogArguments.getCharSequence("com.talvero.fragments.dialogs.DIALOG_HINT"));
        }

        // Pre-fills the field; without this key the field starts empty.
        if (dialogArguments.containsKey("com.talvero.fragments.dialogs.DIALOG_TEXT")) {
            editText.setText(dialogArguments.getCharSequence("com.talvero.fragments.dialogs.DIALOG_TEXT"));
        }

        // The positive button gets its click listener once the dialog is shown, so it does not auto-dismiss
        if (dialogArguments.containsKey("com.talvero.fragments.dialogs.DIALOG_BTN_POS")) {
            builder.setPositiveButton(dialogArguments.getCharSequence("com.talvero.fragments.dialogs.DIALOG_BTN_POS"), null);
        }

        // Unlike the positive button, these buttons keep the normal AlertDialog behaviour: onClick
        // notifies the host and the dialog then closes.
        if (dialogArguments.containsKey("com.talvero.fragments.dialogs.DIALOG_BTN_NEG")) {
            builder.setNegativeButton(dialogArguments.getCharSequence("com.talvero.fragments.dialogs.DIALOG_BTN_NEG"), this);
        }

        if (dialogArguments.containsKey("com.talvero.fragments.dialogs.DIALOG_BTN_NEUTRAL")) {
            builder.setNeutralButton(dialogArguments.getCharSequence("com.talvero.fragments.dialogs.DIALOG_BTN_NEUTRAL"), this);
        }

        final AlertDialog dialog = builder.create();
        // Buttons exist only once the dialog is shown, so replacing the positive button's listener
        // has to wait for the show callback.
        dialog.setOnShowListener((dialogInterface) -> onDialogShown(dialogArguments, editText, dialogInterface));
        return dialog;
    }

    /**
     * Submits the same value as the Done key does.
     */
    public final void onSubmitClick(final EditText editText, View view) {
        // The submitted value is whatever RadarUtils.getTextOrHint returns for the field, not
        // getText() directly.
        CharSequence text = RadarUtils.getTextOrHint(editText);
        deliverResult(text);
    }

    public final void onDialogShown(Bundle dialogArguments, EditText editText, DialogInterface dialogInterface) {
        final AlertDialog dialog = ((AlertDialog) dialogInterface);

        // Guarded by the same key as in onCreateDialog. Without a positive button, getButton
        // returns null and setOnClickListener would throw.
        if (dialogArguments.containsKey("com.talvero.fragments.dialogs.DIALOG_BTN_POS")) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(view -> onSubmitClick(editText, view));
        }
    }

    /**
     * Shows the error with the shake animation; call showErrorText(error, true) to show the error
     * alone.
     */
    public void showError(CharSequence error) {
        showErrorText(error, false);
    }

    /**
     * Passing null as error clears a previous error message. Nothing happens if the dialog has not
     * been created yet.
     */
    public void showErrorText(CharSequence error, boolean preventAnimation) {
        final EditText editText = this.editText;
        if (editText != null) {
            if (!preventAnimation) {
                // animation resource played on the field along with the error
                final Animation shakeAnimation =
                        AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                editText.setAnimation(shakeAnimation);
            }

            editText.setError(error);
        }
    }

    /**
     * Unlike the other callbacks, a parent fragment that is not an InputListener does not stop
     * delivery; the activity is tried next. For example, a parent implementing only
     * DialogClickListener gets the button clicks while its activity still receives the submitted
     * text. If neither host implements InputListener, the text is dropped.
     */
    public final void deliverResult(CharSequence text) {
        final Object parentHost = getParentFragment();
        if (parentHost instanceof InputListener) {
            ((InputListener) parentHost).onInputSubmitted(this, text);
        } else {
            final Object hostActivity = getActivity();
            if (hostActivity instanceof InputListener) {
                ((InputListener) hostActivity).onInputSubmitted(this, text);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        final Object parentHost = getParentFragment();
        if (parentHost != null) {
            if (parentHost instanceof DialogCancelListener) {
                ((DialogCancelListener) parentHost).onCancelled(this, dialog);
            } else if (parentHost instanceof DialogInterface.OnCancelListener) {
                ((DialogInterface.OnCancelListener) parentHost).onCancel(dialog);
            }

            return;
        }

        final Object hostActivity = getActivity();
        if (hostActivity instanceof DialogCancelListener) {
            ((DialogCancelListener) hostActivity).onCancelled(this, dialog);
        } else if (hostActivity instanceof DialogInterface.OnCancelListener) {
            ((DialogInterface.OnCancelListener) hostActivity).onCancel(dialog);
        }
    }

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

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Returns true only for Done, so that event is consumed; other actions return false and
        // keep their default handling.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            CharSequence text = RadarUtils.getTextOrHint(view);
            deliverResult(text);
            return true;
        }

        return false;
    }

    /**
     * Receives the submitted text together with the dialog, so the implementer can call showError
     * or dismiss on it.
     */
    public interface InputListener {
        void onInputSubmitted(TextInputDialogFragment dialog, CharSequence text);
    }

    /**
     * Unlike AlertDialogBuilder, this builder leaves null texts and -1 limits out of the Bundle,
     * so onCreateDialog can detect them with containsKey.
     */
    public static class TextInputBuilder {
        public Context context;
        public CharSequence title;
        public CharSequence message;
        public CharSequence positiveText;
        public CharSequence negativeText;
        public CharSequence neutralText;
        public CharSequence hint;
        public CharSequence text;
        public boolean cancelable;
        public Bundle bundle;
        public Parcelable parcelable;
        /**
         * -1 means no limit. Any other value, including 0, is written and applied.
         */
        public int maxCharacterLength = -1;
        public int maxLines = -1;

        public TextInputBuilder(Context context) {
            this.context = context;
        }

        public TextInputDialogFragment build() {
            final TextInputDialogFragment dialog = new TextInputDialogFragment();
            dialog.setArguments(buildBundle());
            return dialog;
        }

        /**
         * Hint, cancelable, the Parcelable and the nested Bundle are written unconditionally; the
         * other values only when set.
         */
        public Bundle buildBundle() {
            final Bundle args = new Bundle();
            if (title != null) {
                args.putCharSequence("com.talvero.fragments.dialogs.DIALOG_TITLE", title);
            }

            if (message != null) {
                args.putCharSequence("com.talvero.fragments.dialogs.DIALOG_MESSAGE", message);
            }

            if (positiveText != null) {
                args.putCharSequence("com.talvero.fragments.dialogs.DIALOG_BTN_POS", positiveText);
            }

            if (negativeText != null) {
                args.putCharSequence("com.talvero.fragments.dialogs.DIALOG_BTN_NEG", negativeText);
            }

            if (neutralText != null) {
                args.putCharSequence("com.talvero.fragments.dialogs.DIALOG_BTN_NEUTRAL", neutralText);
            }

            args.putCharSequence("com.talvero.fragments.dialogs.DIALOG_HINT", hint);

            if (text != null) {
                args.putCharSequence("com.talvero.fragments.dialogs.DIALOG_TEXT", text);
            }

            args.putBoolean("com.talvero.fragments.dialogs.DIALOG_CANCELABLE", cancelable);

            // The Parcelable and the nested Bundle use the same unprefixed keys as
            // AlertDialogFragment.
            args.putParcelable("DIALOG_PARCELABLE", parcelable);

            if (maxLines != -1) {
                args.putInt("com.talvero.fragments.dialogs.DIALOG_MAX_LINES", maxLines);
            }

            if (maxCharacterLength != -1) {
                args.putInt("com.talvero.fragments.dialogs.DIALOG_MAX_CHARACTER_LENGTH", maxCharacterLength);
            }

            args.putBundle("DIALOG_BUNDLE", bundle);

            return args;
        }

        public TextInputBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public TextInputBuilder setHint(CharSequence hint) {
            this.hint = hint;
            return this;
        }

        public TextInputBuilder setMaxCharacterLength(int maxCharacterLength) {
            this.maxCharacterLength = maxCharacterLength;
            return this;
        }

        public TextInputBuilder setMaxLines(int maxLines) {
            this.maxLines = maxLines;
            return this;
        }

        public TextInputBuilder setMessageRes(int rid) {
            // Resolves the string now through the builder's Context and delegates, so a resource
            // id and plain text end up stored the same way.
            return setMessage(context.getString(rid));
        }

        public TextInputBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public TextInputBuilder setNegativeButtonRes(int rid) {
            return setNegativeButton(context.getString(rid));
        }

        public TextInputBuilder setNegativeButton(CharSequence message) {
            this.negativeText = message;
            return this;
        }

        public TextInputBuilder setParcelable(Parcelable parcelable) {
            this.parcelable = parcelable;
            return this;
        }

        public TextInputBuilder setPositiveButtonRes(int rid) {
            return setPositiveButton(context.getString(rid));
        }

        public TextInputBuilder setPositiveButton(CharSequence message) {
            this.positiveText = message;
            return this;
        }

        public TextInputBuilder setTitleRes(int rid) {
            return setTitle(context.getString(rid));
        }

        public TextInputBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * Shows the fragment with name as its tag. Using a parent fragment's child manager makes
         * that fragment the first candidate for the submitted input.
         */
        public TextInputDialogFragment show(FragmentManager fm, String name) {
            final TextInputDialogFragment dialog = build();
            dialog.show(fm, name);
            return dialog;
        }
    }
}
