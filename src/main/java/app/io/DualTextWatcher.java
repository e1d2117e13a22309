/*
 * Watches two text fields with one TextWatcher and, on any edit to either field, passes both
 * fields to a single listener so it can react to their combined contents.
 */
package app.io;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class DualTextWatcher implements TextWatcher {

    public EditText first;

    public EditText second;

    public TextChangeListener listener;

    public DualTextWatcher(EditText first, EditText second) {
        this.first = first;
        this.second = second;
        // Because the watcher registers itself here, edits are reported as soon as it exists;
        // edits made while no listener is set are ignored.
        this.first.addTextChangedListener(this);
        this.second.addTextChangedListener(this);
    }

    public void setListener(TextChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int changed) {
        if (listener != null) {
            listener.onChanged(first, second);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public interface TextChangeListener {
        void onChanged(EditText first, EditText second);
    }

}
