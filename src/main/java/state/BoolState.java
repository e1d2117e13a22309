package state;

import androidx.databinding.ObservableBoolean;

/**
 * The observable that the view models hold and the bindings watch; setValue is the name the view
 * models write it under.
 */
public class BoolState extends ObservableBoolean {
    public BoolState(boolean value) {
        super(value);
    }

    public void setValue(boolean value) {
        set(value);
    }
}
