/*
 * Holds the texts and percents of two progress bars for data binding. Each value has two getters
 * that return the same field. Each setter fires one BR id: 10 for the first title, 12 for the
 * second title, 9 for the first percent and 11 for the second percent.
 */
package app.progress;

import androidx.databinding.BaseObservable;

/**
 * The two bars of the upgrade progress dialog: the first is the overall step, the second the
 * device's own progress. Each setter tells the binding which value changed (BR ids 9 to 12).
 */
public class ProgressModel extends BaseObservable {
    private String firstTitle;
    private String secondTitle;
    private int firstPercent;
    private int secondPercent;

    public String getFirstTitle() {
        return firstTitle;
    }

    public String getSecondTitle() {
        return secondTitle;
    }

    public int getFirstPercent() {
        return firstPercent;
    }

    public int getSecondPercent() {
        return secondPercent;
    }

    /**
     * Returns the same field as getFirstTitle; the three getters below pair the same way with the
     * second title and the two percents.
     */
    public String getOverallProgressText() {
        return firstTitle;
    }

    public String getDeviceProgressText() {
        return secondTitle;
    }

    public int getOverallProgress() {
        return firstPercent;
    }

    public int getDeviceProgress() {
        return secondPercent;
    }

    public void setOverallStepText(String text) {
        firstTitle = text;
        notifyPropertyChanged(10);
    }

    public void setDeviceProgressText(String text) {
        secondTitle = text;
        notifyPropertyChanged(12);
    }

    public void setOverallProgress(int percent) {
        firstPercent = percent;
        notifyPropertyChanged(9);
    }

    public void setDeviceProgress(int percent) {
        secondPercent = percent;
        notifyPropertyChanged(11);
    }
}
