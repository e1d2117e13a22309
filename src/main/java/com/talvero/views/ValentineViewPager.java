/*
 * Pages through Screen entries supplied by a ScreenPagerAdapter, keeping only the screens marked
 * checked. The title of the page the user settles on is written to shared preferences and used to
 * reselect that page when the pager is built, when legacy mode is turned off and after state
 * restoration. Legacy mode is the adapter's single mode; PagerSavedState carries it through
 * instance state, and while it is on the last page is not saved. While the view is attached, the
 * hosting context becomes the adapter's listener if it implements PagerListener.
 */
package com.talvero.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import app.alerts3.Screen;

import app.styles.StyleableIds;

import com.talvero.controllers.DeviceManager;

import java.util.ArrayList;
import java.util.List;

import app.adapters.PagerListener;
import app.adapters.ScreenPagerAdapter;

import androidx.customview.view.AbsSavedState;

import androidx.viewpager.widget.ViewPager;

public class ValentineViewPager extends ViewPager {

    /**
     * Stores the legacy-mode flag as one byte after the superclass data, and reads it back in the
     * same position.
     */
    public static class PagerSavedState extends AbsSavedState {
        public boolean legacyMode;

        public PagerSavedState(Parcel source, ClassLoader loader) {
            super(source, loader);
            legacyMode = (source.readByte() > 0);
        }

        public PagerSavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeByte((byte) (legacyMode ? 1 : 0));
        }

        /**
         * A ClassLoaderCreator lets the framework pass its class loader through to the superclass
         * state.
         */
        public static final Parcelable.Creator<PagerSavedState> CREATOR = new Parcelable.ClassLoaderCreator<PagerSavedState>() {
            @Override
            public PagerSavedState createFromParcel(Parcel source) {
                return new PagerSavedState(source, null);
            }

            @Override
            public PagerSavedState createFromParcel(Parcel source, ClassLoader loader) {
                return new PagerSavedState(source, loader);
            }

            @Override
            public PagerSavedState[] newArray(int size) {
                return new PagerSavedState[size];
            }

        };

    }

    public ScreenPagerAdapter adapter;

    public List<Screen> screens = new ArrayList<>();
    /**
     * Last position recorded as settled; starting at -1 makes the first reported position count as
     * a change.
     */
    public int currentPage = -1;

    public ValentineViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ValentineViewPager(Context context, AttributeSet attrs, int defStype) {
        super(context, attrs);

        initialize(context, attrs, defStype);
    }

    /**
     * Falls back from the stored title to the first screen's title, and to "V1 Screen" when the
     * list is also empty.
     */
    public final String loadLastScreenName(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("ValentinePreferences", Context.MODE_PRIVATE);
        String screenName = preferences.getString("com.talvero.entitiesLastVisitedScreen", null);
        if (screenName == null) {
            if (screens.isEmpty()) {
                screenName = "V1 Screen";
            } else {
                screenName = screens.get(0).title;
            }
        }

        return screenName;
    }

    public final void initialize(Context context, AttributeSet attrs, int defStyle) {
        DeviceManager deviceManager;

        // In the layout editor a detached DeviceManager and the default screens are used, and the
        // page comes from styled attribute index 0.
        if (isInEditMode()) {
            deviceManager = DeviceManager.createDetached();
        } else {
            deviceManager = DeviceManager.getInstance(context);
        }

        adapter = new ScreenPagerAdapter(deviceManager);
        setAdapter(adapter);
        setOffscreenPageLimit(1);

        if (isInEditMode()) {
            screens.addAll(Screen.defaultScreens());

            TypedArray ta = getContext().obtainStyledAttributes(attrs, StyleableIds.ValentineViewPager, defStyle, 0);
            int page = ta.getInt(0, 0);
            ta.recycle();

            screens.clear();
            screens.addAll(Screen.defaultScreens());
            adapter.setScreens(screens);
            setCurrentItem(page);
        } else {
            // refresh fills the list first, because setScreen searches it by title.
            refresh();

            String lastScreenName = loadLastScreenName(context);
            setScreen(lastScreenName);
        }
    }

    /**
     * Reloads the screens, drops unchecked ones, and hands the list to the adapter only when it
     * differs from the current one by element equality.
     */
    public void refresh() {
        List<Screen> newScreens = Screen.loadScreens(getContext());

        // Walking backwards means each remove(i) shifts only entries already checked.
        for (int i = newScreens.size() - 1; i >= 0; --i) {
            if (!newScreens.get(i).isChecked()) {
                newScreens.remove(i);
            }
        }

        if (!screens.equals(newScreens)) {
            screens.clear();
            screens.addAll(newScreens);
            adapter.setScreens(screens);
        }
    }

    public final void saveLastScreen() {
        Screen screen = getCurrentScreen();

        Context context = this.getContext();
        SharedPreferences preferences = context.getSharedPreferences("ValentinePreferences", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();

        // getCurrentScreen returns null when the index is past the list, and then nothing is
        // saved.
        if (screen == null) {
            return;
        }
        editor.putString("com.talvero.entitiesLastVisitedScreen", screen.title);
        // apply updates the stored preferences in memory at once and writes them to disk in the
        // background.
        editor.apply();
    }

    public Screen getCurrentScreen() {
        int index = getCurrentItem();
        // With an empty list the current item is 0, so this returns null.
        if (index < screens.size()) {
            return screens.get(index);
        }

        return null;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Context context = getContext();
        if (context instanceof PagerListener) {
            adapter.setListener((PagerListener) context);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the listener so the adapter keeps no reference to the context once the view is
        // detached.
        adapter.setListener(null);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        PagerSavedState savedState = (PagerSavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // Single mode comes back from the saved flag; in normal mode the stored title then
        // replaces the restored position whenever a screen with that title exists.
        adapter.setSingleMode(savedState.legacyMode);

        if(!savedState.legacyMode) {
            String lastScreenName = loadLastScreenName(getContext());
            setScreen(lastScreenName);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();

        PagerSavedState savedState = new PagerSavedState(parcelable);
        savedState.legacyMode = adapter.isSingleMode();

        return savedState;
    }

    public void setLegacyMode(boolean legacyMode) {
        // Switching to normal mode reselects the last saved screen; switching to single mode
        // leaves the current item as it is.
        if (adapter.isSingleMode() != legacyMode) {
            adapter.setSingleMode(legacyMode);

            if (!legacyMode) {
                String lastScreenName = loadLastScreenName(getContext());
                setScreen(lastScreenName);
            }
        }
    }

    public void setPageChangedInternal(int position) {
        // The title is saved only for a new position and only outside single mode.
        if (position != currentPage) {
            currentPage = position;

            if (!adapter.isSingleMode()) {
                saveLastScreen();
            }
        }
    }

    public void setScreen(String name) {
        // Selects the first screen whose title equals name; when none matches, the current item is
        // unchanged.
        for (int i = 0; i < screens.size(); i++) {
            if (screens.get(i).title.equals(name)) {
                setCurrentItem(i);
                break;
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);

        // onPageScrolled reports the leftmost visible page, and a position is recorded only when
        // it equals the current item.
        if (position == getCurrentItem()) {
            setPageChangedInternal(position);
        }
    }
}
