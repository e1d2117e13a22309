// Small working replacement for the data-binding runtime class of the same name: a byte that
// notifies its observers when it changes.
package androidx.databinding;

public class ObservableByte extends BaseObservable {
    private byte value;

    public ObservableByte(byte value) {
        this.value = value;
    }

    public ObservableByte() {
    }

    public byte get() {
        return value;
    }

    public void set(byte value) {
        if (value != this.value) {
            this.value = value;
            notifyChange();
        }
    }
}
