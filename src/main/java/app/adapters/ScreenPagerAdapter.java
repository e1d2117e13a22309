/*
 * Supplies ViewPager pages, building one Screen per configured entry chosen by its title, or a
 * single default screen in single mode. Each page's view hierarchy state is saved into viewStates
 * by position when the page is destroyed or the pager saves state, and restored when a page at
 * that position is built again; screenViews tracks attached views so saveState can capture them.
 * PagerSavedState flattens that two-level map into a Parcel and reads it back in the same order.
 */
package app.adapters;

import androidx.viewpager.widget.PagerAdapter;
import app.alerts2.DefaultScreen;
import app.alerts2.ListScreen;
import app.alerts2.PictureScreen;
import app.alerts2.QuadScreen;
import app.alerts2.Screen;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import com.talvero.controllers.DeviceManager;

public class ScreenPagerAdapter extends PagerAdapter {

    /**
     * When true the pager shows exactly one page, a DefaultScreen, whatever screens holds.
     */
    public boolean singleMode = false;

    public DeviceManager deviceManager = null;

    public List<app.alerts3.Screen> screens = new ArrayList();

    /**
     * Position to saved hierarchy of that page's view; null until the first instantiateItem or
     * restoreState.
     */
    public SparseArray viewStates;

    public final SparseArray screenViews;

    public PagerListener listener;

    public ScreenPagerAdapter(DeviceManager manager) {
        this.deviceManager = manager;
        this.screenViews = new SparseArray(4);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Screen screen = (Screen) object;
        View view = screen.getView();
        // Saved before the view leaves the container, so returning to this position restores it.
        saveViewState(position, view);
        container.removeView(view);
        screenViews.remove(position);

        // The listener is told before the screen's onDestroyed and release run.
        if (listener != null) {
            listener.removeScreen(screen);
        }

        screen.onDestroyed();
        screen.release();
    }

    @Override
    public int getCount() {
        return singleMode ? 1 : screens.size();
    }

    @Override
    public int getItemPosition(Object object) {
        if (singleMode) {
            // -2 is PagerAdapter.POSITION_NONE, which makes the pager destroy the page and build a
            // new one.
            return ((Screen) object).name == "V1 Screen" ? 0 : -2;
        }

        // The page's name is matched against each configured title, and the first match gives its
        // new position.
        final String name = ((Screen) object).name;
        for (int i = 0; i < screens.size(); i++) {
            if (name.equals(screens.get(i).title)) {
                return i;
            }
        }

        // No configured title matches, so the page is dropped; after setScreens removes "Quad
        // Screen", that page gets -2 and is destroyed.
        return -2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Screen screen;

        // Created lazily, so a map set earlier by restoreState is kept.
        if (viewStates == null) {
            viewStates = new SparseArray();
        }

        if (singleMode) {
            screen = new DefaultScreen(deviceManager);
        } else {
            app.alerts3.Screen info = screens.get(position);
            // Unknown titles fall back to DefaultScreen, so every entry still gets a page.
            switch (info.title) {
                case "List Screen":
                    screen = new ListScreen(deviceManager);
                    break;

                case "Picture Screen":
                    screen = new PictureScreen(deviceManager);
                    break;

                case "Quad Screen":
                    screen = new QuadScreen(deviceManager);
                    break;

                default:
                    screen = new DefaultScreen(deviceManager);
                    break;
            }
        }

        View view = screen.createView(container);
        // Restores this position's saved hierarchy, if any, before the view is attached.
        SparseArray states = (SparseArray) viewStates.get(position);
        if (states != null) {
            view.restoreHierarchyState(states);
        }
        container.addView(view);
        screenViews.put(position, view);

        if (listener != null) {
            listener.addScreen(screen);
        }

        screen.onCreated();

        return screen;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((Screen) object).getView();
    }

    @Override
    public final void restoreState(Parcelable state, ClassLoader loader) {
        // Only replaces the saved map; pages built afterwards pick up their states in
        // instantiateItem, and pages already attached are untouched.
        viewStates = ((PagerSavedState) state).states;
    }

    public boolean isSingleMode() {
        return singleMode;
    }

    public final void saveViewState(int position, View view) {
        // A new map per save, so this position's previous state is replaced, not merged.
        SparseArray<Parcelable> states = new SparseArray();
        view.saveHierarchyState(states);
        viewStates.put(position, states);
    }

    @Override
    public final PagerSavedState saveState() {
        // Captures every attached page, since destroyItem saves only pages that leave.
        for (int i = 0; i < screenViews.size(); i++) {
            saveViewState(screenViews.keyAt(i), (View) screenViews.valueAt(i));
        }

        return new PagerSavedState(viewStates);
    }

    public void setSingleMode(boolean singleMode) {
        if (this.singleMode != singleMode) {
            this.singleMode = singleMode;
            // Makes the pager ask getCount and getItemPosition again for every page.
            this.notifyDataSetChanged();
        }
    }

    public void setListener(PagerListener listener) {
        this.listener = listener;
    }

    public void setScreens(List<app.alerts3.Screen> screens) {
        // An equal list skips the refresh; otherwise entries are copied into this adapter's own
        // list, so later edits to the caller's list reach the pager only through another
        // setScreens.
        if (this.screens.equals(screens)) {
            return;
        }
        this.screens.clear();
        this.screens.addAll(screens);

        this.notifyDataSetChanged();
    }

    /**
     * Parcel layout: the number of positions, or -1 for null, then per position its key and an
     * inner map written as a count (or -1) followed by key and Parcelable pairs; the readers
     * consume the same fields in the same order. Example: {0: {5: s}} is written as 1, 0, 1, 5, s.
     */
    public static final class PagerSavedState implements Parcelable {

        public static final Parcelable.Creator<PagerSavedState> CREATOR = new Parcelable.Creator() {
            @Override
            public PagerSavedState createFromParcel(Parcel p0) {
                return new PagerSavedState(ScreenPagerAdapter.PagerSavedState.readViewStates(p0, PagerSavedState.class.getClassLoader()));
            }

            @Override
            public PagerSavedState[] newArray(int p0) {
                return new PagerSavedState[p0];
            }
        };

        public final SparseArray states;

        public PagerSavedState(SparseArray states) {
            this.states = states;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            ScreenPagerAdapter.PagerSavedState.writeViewStates(dest, this.states, flags);
        }

        public static void writeViewStates(Parcel dest, SparseArray states, int flags) {
            if (states == null) {
                dest.writeInt(-1);
                return;
            }
            int N = states.size();
            dest.writeInt(N);

            // SparseArray yields keys in ascending order, so the readers can use append, which
            // adds at the end.
            for (int i = 0; i != N;i++) {
                dest.writeInt(states.keyAt(i));
                ScreenPagerAdapter.PagerSavedState.writeItemStates(dest, (SparseArray<Parcelable>)states.valueAt(i), flags);
            }
        }

        public static void writeItemStates(Parcel dest, SparseArray<Parcelable> states, int flags) {
            if (states == null) {
                dest.writeInt(-1);
                return;
            }
            int N = states.size();
            dest.writeInt(N);

            for (int i = 0; i != N; i++) {
                dest.writeInt(states.keyAt(i));
                dest.writeParcelable(states.valueAt(i), flags);
            }
        }

        public static SparseArray readViewStates(Parcel source, ClassLoader loader) {
            int N = source.readInt();
            if (N == -1) {
                return null;
            }
            SparseArray states = new SparseArray(N);

            for (int i = N;i != 0;i--) {
                int position = source.readInt();
                SparseArray<Parcelable> item = ScreenPagerAdapter.PagerSavedState.readItemStates(source, loader);
                states.append(position, item);
            }

            return states;
        }

        public static SparseArray<Parcelable> readItemStates(Parcel source, ClassLoader loader) {
            int N = source.readInt();
            if (N == -1) {
                return null;
            }

            SparseArray<Parcelable> states = new SparseArray(N);

            for (int i = N;i != 0;i--) {
                int position = source.readInt();
                Parcelable state = source.readParcelable(loader);
                states.append(position, state);
            }

            return states;
        }

    }
}
