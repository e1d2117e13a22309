package app.dialogs;

import com.talvero.R;

import app.base.BaseDialogFragment;
import androidx.fragment.app.Fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

/**
 * A dialog with a {@link NumberPicker}. The maximum and minimum values
 * are passed to {@link NumberPickerDialog#newInstance(int, int, int)}.
 */
public class NumberPickerDialog extends BaseDialogFragment {

	/**
	 * Creates a new instance of {@link NumberPickerDialog}.
	 * @param minValue
	 * 		The minimum value that can be selected by this dialog.
	 * @param maxValue
	 * 		The maximum value that can be selected by this dialog.
	 * @param currentValue
	 * 		The value that will be initially selected by the NumberPicker.
	 * @return
	 * 		An instance of {@link NumberPickerDialog}.
	 */
	public static NumberPickerDialog newInstance(int minValue, int maxValue, int currentValue) {
		// The values are not checked; a current value outside min to max is clamped by
		// NumberPicker.
		Bundle args = new Bundle();
		args.putInt(MIN_VALUE_EXTRA, minValue);
		args.putInt(MAX_VALUE_EXTRA, maxValue);
		args.putInt(CURR_VALUE_EXTRA, currentValue);
		NumberPickerDialog frag = new NumberPickerDialog();
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Inherited from {@link BaseDialogFragment#onCreateDialog(Bundle)}. Will create
	 * a {@link NumberPicker} with the maximum and minimum values and set the initially selected value.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		int minValue = args.getInt(MIN_VALUE_EXTRA);
		int maxValue = args.getInt(MAX_VALUE_EXTRA);
		int currentValue = args.getInt(CURR_VALUE_EXTRA);

		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		// The title is always "seconds", whatever range is passed in.
		b.setTitle(R.string.seconds);

		LayoutInflater inflater = LayoutInflater.from(getContext());
		View contentView = inflater.inflate(R.layout.number_picker_dlg, null);

		TextView prompt = contentView.findViewById(R.id.number_picker_prompt);
		prompt.setText(getActivity().getString(R.string.enter_number_between, minValue, maxValue));

		picker = contentView.findViewById(R.id.number_picker);
		picker.setMinValue(minValue);
		picker.setMaxValue(maxValue);
		picker.setValue(currentValue);
		// Every scroll step is sent straight to the host as it happens, before the user confirms.
		picker.setOnValueChangedListener((n, o, v) -> onPickerValueChanged(n, o, v));

		b.setView(contentView);
		// Both buttons just dismiss the dialog, and onDismiss reports the picker value either way,
		// so Cancel still delivers a selection.
		b.setPositiveButton(getString(R.string.done), (d, w) -> onPositiveClicked(d, w));
		b.setNegativeButton(getString(R.string.cancel), (d, w) -> onNegativeClicked(d, w));

		return b.create();
	}

	/**
	 * Listener for the {@link NumberPicker}. Passes the change on to
	 * {@link ValueChangeListener#onValueChanged(int, int)} of the parent or caller.
	 */
	public final void onPickerValueChanged(NumberPicker numberPicker, int oldValue, int newValue) {
		notifyValueChanged(oldValue, newValue);
	}

	/**
	 * Overridden handler for <code>onDismiss</code>. Will set the <code>value</code> property of the
	 * parent or calling activity.
	 */
	@Override
	public void onDismiss(@NonNull DialogInterface dialog) {
		// The parent fragment is preferred over the activity, and only one of them is notified.
		super.onDismiss(dialog);
		Fragment host = getParentFragment();
		if (host instanceof ValueChangeListener) {
			((ValueChangeListener)host).onValueSelected(picker.getValue());
		} else if (getActivity() instanceof ValueChangeListener) {
			((ValueChangeListener)getActivity()).onValueSelected(picker.getValue());
		}
	}

	/**
	 * The handler for <code>onCreate</code>. Only calls the superclass implementation.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Will set the value property of the parent or dialog's host activity.
	 * @param oldValue
	 * 		The old value that was stored by the picker.
	 * @param newValue
	 * 		The new value.
	 */
	public final void notifyValueChanged(int oldValue, int newValue) {
		Fragment host = getParentFragment();
		if (host instanceof ValueChangeListener) {
			((ValueChangeListener)host).onValueChanged(oldValue, newValue);
		} else if (getActivity() instanceof ValueChangeListener) {
			((ValueChangeListener)getActivity()).onValueChanged(oldValue, newValue);
		}
	}

	private void onPositiveClicked(DialogInterface dialog, int which) {
		dismiss();
	}

	private void onNegativeClicked(DialogInterface dialog, int which) {
		dismiss();
	}

	/**
	 * Used for notifying an object implementing this of the value chosen by the user.
	 */
	public interface ValueChangeListener {
		/**
		 * Used to alert a {@link NumberPickerDialog} implementer that the value
		 * property has changed.
		 * @param oldValue
		 * 		A value containing the previous value selection.
		 * @param newValue
		 * 		A value containing the new value selection.
		 */
		void onValueChanged(int oldValue, int newValue);

		/**
		 * Used to inform a {@link NumberPickerDialog} implementer that the user
		 * has selected a value from the dialog.
		 * @param value
		 * 		A value containing the user selection.
		 */
		void onValueSelected(int value);
	}

	//region Fields
	/**
	 * A reference to the {@link NumberPicker}.
	 */
	public NumberPicker picker;
	//endregion


	private final static String MIN_VALUE_EXTRA = "MIN_EXTRA";
	private final static String MAX_VALUE_EXTRA = "MAX_EXTRA";
	private final static String CURR_VALUE_EXTRA = "CURR_VALUE_EXTRA";
}
