/*
 * Posts null to a TechDisplayViewModel's pending value; handleResponse queues it on a background
 * thread after each successful read.
 */
package app.upgrade2;

public class ClearTask implements Runnable {
    public final TechDisplayViewModel model;

    public ClearTask(TechDisplayViewModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        TechDisplayViewModel.pendingOf(this.model).postValue((String)null);
    }
}
