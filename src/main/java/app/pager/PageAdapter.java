/*
 * Base adapter for a pager: subclasses supply the pages, their positions and their saved state,
 * while each ViewGroup update call forwards to an overridable View hook that does nothing by
 * default. A data change is reported first to one directly set observer and then to every observer
 * registered on the shared DataSetObservable.
 */
package app.pager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

public abstract class PageAdapter {
    public final DataSetObservable observable = new DataSetObservable();
    /**
     * Written by setObserver and read by notifyDataSetChanged, both under this adapter's own
     * monitor.
     */
    public DataSetObserver observer;

    public abstract void destroyItem(ViewGroup container, int position, Object object);
    public abstract int getCount();
    public abstract int getItemPosition(Object object);
    public abstract Object instantiateItem(ViewGroup container, int position);
    public abstract boolean isViewFromObject(View view, Object object);
    public abstract void restoreState(Parcelable state, ClassLoader classLoader);
    public abstract Parcelable saveState();

    /**
     * Returns 1 for every position unless a subclass overrides it.
     */
    public float getPageSize(int position) { return 1; }

    public void startUpdateView(View container) {}

    public void startUpdate(ViewGroup container) {
        startUpdateView(container);
    }

    public void setPrimaryItemView(View container, int position, Object object) {}

    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        setPrimaryItemView(container, position, object);
    }

    public void finishUpdateView(View container) {}

    public void finishUpdate(ViewGroup container) {
        finishUpdateView(container);
    }

    public void notifyDataSetChanged() {
        synchronized (this) {
            // The single observer is told first, under the monitor; the observable's observers are
            // told after the monitor is released, so their callbacks run without holding it.
            if (observer != null) observer.onChanged();
        }

        observable.notifyChanged();
    }

    public void setObserver(DataSetObserver observer) {
        synchronized (this) {
            this.observer = observer;
        }
    }
}
