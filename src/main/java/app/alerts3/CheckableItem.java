/*
 * A titled item with a settable checked state and a required flag.
 */
package app.alerts3;

public interface CheckableItem {
    boolean isRequired();
    String getTitle();
    boolean isChecked();
    void setChecked(boolean checked);
}
