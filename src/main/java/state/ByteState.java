package state;

import androidx.databinding.ObservableByte;

/**
 * The observable that the view models hold and the bindings watch; setValue is the name the view
 * models write it under.
 */
public class ByteState extends ObservableByte {
    public ByteState(byte value) {
        super(value);
    }

    public void setValue(byte value) {
        set(value);
    }
}
