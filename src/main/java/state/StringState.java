package state;

import androidx.databinding.ObservableField;

/**
 * The observable that the view models hold and the bindings watch; setValue is the name the view
 * models write it under.
 */
public class StringState extends ObservableField<String> {
    public StringState(String value) {
        super(value);
    }

    public void setValue(String value) {
        set(value);
    }
}
