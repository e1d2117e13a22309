/*
 * A plain CheckableItem whose title, required flag and checked state are stored fields, plus a
 * visible flag that is not part of the interface.
 */
package app.alerts3;

public class SimpleCheckableItem implements CheckableItem {

    /**
     * Creates an item that is not required and is visible, checked according to targetState.
     */
    public SimpleCheckableItem(String titleText, boolean targetState) {
        this(titleText, false, targetState, true);
    }

    public SimpleCheckableItem(String titleText, boolean required, boolean targetState, boolean visible) {
        this.title = titleText;
        this.required = required;
        this.checked = targetState;
        this.visible = visible;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean state) {
        checked = state;
    }

    public String title;
    public boolean required;
    public boolean checked;
    public boolean visible;
}
