/*
 * Backs one data-bound row: setters store values and fire the BR ids of every getter whose answer
 * they may change. The getters derive text, colors and icons from the state plus the stored
 * messages. While the state is busy (DOWNLOADING or INSTALLING) the subtitle comes from the
 * progress messages; while it is idle, it comes from the single stored message. Moving back to
 * IDLE wipes the progress and its busy messages.
 */
package app.progress;

import android.graphics.Color;

import androidx.databinding.BaseObservable;

import com.talvero.R;

/**
 * One row of the upgrade list: a stored detector (by serial number), its upgrade state and the
 * messages the view model sets. Each setter tells the bound row which getters changed, by the BR
 * ids the binding listens to (2 complete, 3 active, 4 iconRes, 5 iconTint, 6 indeterminate,
 * 8 percent, 13 title, 14 iconVisible, 15 badgeVisible, 17 subtitle, 18 statusColor).
 */
public class ProgressItem extends BaseObservable {
    public enum State {IDLE, DOWNLOADING, INSTALLING}

    /**
     * Ids whose getters depend on busy or idle: icon, tint, indeterminate, percent, badge,
     * subtitle and status color.
     */
    private static final int[] STATE_IDS = {4, 5, 6, 8, 15, 17, 18};
    /**
     * Ids whose getters read the message fields: complete, iconVisible, subtitle and statusColor.
     */
    private static final int[] MESSAGE_IDS = {2, 14, 17, 18};

    private String serialNumber;
    private State state = State.IDLE;
    private boolean connected;
    private boolean upgradeBlocked;
    private int progress;
    private String progressText;
    private String statusMessage;
    private String actionMessage;
    private String subtitle;
    private String upgradeNote;
    private String hint;
    private String info;
    private String warning;
    private String error;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        notifyPropertyChanged(13);
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
        if (state == State.IDLE) {
            // Clears the busy-only values, so a later download starts at 0 with no old text.
            progress = 0;
            progressText = statusMessage = actionMessage = null;
        }
        notifyAll(STATE_IDS);
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        // Both active and the icon tint read connected.
        notifyAll(new int[] {3, 5});
    }

    public void setUpgradeBlocked(boolean blocked) {
        upgradeBlocked = blocked;
        notifyPropertyChanged(14);
    }

    public void setProgress(int percent) {
        progress = percent;
        // Percent and indeterminate both read progress; going from 0 to 40 ends the indeterminate
        // bar.
        notifyAll(new int[] {6, 8});
    }

    public void setProgressText(String text) {
        progressText = text;
        // progressText, statusMessage and actionMessage only feed the subtitle, so only its id
        // fires.
        notifyPropertyChanged(17);
    }

    public void setStatusMessage(String text) {
        statusMessage = text;
        notifyPropertyChanged(17);
    }

    public void setActionMessage(String text) {
        actionMessage = text;
        notifyPropertyChanged(17);
    }

    public void setSubtitle(String text) {
        // Each message setter also clears the other five. For example, setInfo after setError
        // leaves error null, so isComplete turns true again.
        clearMessages();
        subtitle = text;
        notifyAll(MESSAGE_IDS);
    }

    public void setUpgradeNote(String text) {
        clearMessages();
        upgradeNote = text;
        notifyAll(MESSAGE_IDS);
    }

    public void setHint(String text) {
        clearMessages();
        hint = text;
        notifyAll(MESSAGE_IDS);
    }

    public void setInfo(String text) {
        clearMessages();
        info = text;
        notifyAll(MESSAGE_IDS);
    }

    public void setWarning(String text) {
        clearMessages();
        warning = text;
        notifyAll(MESSAGE_IDS);
    }

    public void setError(String text) {
        clearMessages();
        error = text;
        notifyAll(MESSAGE_IDS);
    }

    /** The row shows one message at a time: a new one replaces the one before. */
    private void clearMessages() {
        subtitle = upgradeNote = hint = info = warning = error = null;
    }

    private void notifyAll(int[] ids) {
        for (int id : ids) {
            notifyPropertyChanged(id);
        }
    }

    private boolean isBusy() {
        return state != State.IDLE;
    }

    public String getTitle() {
        return serialNumber;
    }

    /** False once an error is set: the title then reads as failed. */
    public boolean isComplete() {
        return error == null;
    }

    /** The row stands for the detector that is connected now. */
    public boolean isActive() {
        return connected;
    }

    /** An idle row whose upgrade is ready or blocked has nothing left to download. */
    public boolean isDone() {
        return !isBusy() && (upgradeNote != null || upgradeBlocked);
    }

    public String getSubtitle() {
        if (isBusy()) {
            // Busy order is action, then status, then progress text, then subtitle; the result is
            // null if all are null.
            return first(actionMessage, statusMessage, progressText, subtitle);
        }
        // At most one of these is non-null at a time, since each message setter clears the rest.
        return first(error, warning, info, hint, upgradeNote, subtitle);
    }

    private static String first(String... texts) {
        for (String text : texts) {
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    public int getStatusColor() {
        // A busy row is always dark gray; an idle row is red with an error and orange with a
        // warning.
        if (!isBusy() && error != null) {
            return Color.RED;
        }
        return !isBusy() && warning != null ? Color.rgb(0xF5, 0x7C, 0x00) : Color.DKGRAY;
    }

    public int getPercent() {
        return progress;
    }

    public boolean isIndeterminate() {
        // For example, DOWNLOADING at progress 0 shows an indeterminate bar, and IDLE never does.
        return isBusy() && progress <= 0;
    }

    /** The progress bar and its percent show while a download or install runs. */
    public boolean isBadgeVisible() {
        return isBusy();
    }

    /** The details badge shows when there is a note or message to open. */
    public boolean isIconVisible() {
        return upgradeBlocked || upgradeNote != null || info != null || warning != null || error != null;
    }

    public int getIconRes() {
        return isBusy() ? R.drawable.upgrade_busy : R.drawable.upgrade_device;
    }

    public int getIconTint() {
        if (isBusy()) {
            return Color.rgb(0x1E, 0x88, 0xE5);
        }
        // Busy is blue whatever the connection; idle is green when connected and gray otherwise.
        return connected ? Color.rgb(0x43, 0xA0, 0x47) : Color.GRAY;
    }
}
