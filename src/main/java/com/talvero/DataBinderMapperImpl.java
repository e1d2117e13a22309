/*
 * Picks which generated data-binding class to build for an inflated layout. layoutIds first turns
 * a layout resource id into a small index. The root view's tag must then equal the expected
 * layout/<name>_0 string before the matching binding is constructed. The mapper returned from
 * collectDependencies resolves layouts from the data-binding base adapters library. Unknown
 * layouts give null, while a known layout with a missing or unexpected tag throws.
 */
package com.talvero;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import android.util.SparseIntArray;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.binding.DualProgressBindingImpl;
import app.binding.ListScreenBindingImpl;
import app.binding.ProgressItemBindingImpl;
import app.binding.SeekBarBindingImpl;
import app.binding.SettingsBindingImpl;
import app.binding.SwitchesBindingImpl;
import app.binding.WebViewBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {

    // Maps layout resource ids to the binding index used below
    public static final SparseIntArray layoutIds;

    static {
        // Indexes start at 1 because SparseIntArray.get returns 0 for a missing key, and that 0 is
        // what marks an unknown layout.
        layoutIds = new SparseIntArray(7);
        layoutIds.put(R.layout.activity_upgrade, 1);
        layoutIds.put(R.layout.activity_upgrade_info, 2);
        layoutIds.put(R.layout.activity_upgrade_settings, 3);
        layoutIds.put(R.layout.audio_adjustor_layout, 4);
        layoutIds.put(R.layout.tech_display_layout, 5);
        layoutIds.put(R.layout.upgradable_list_item, 6);
        layoutIds.put(R.layout.upgrade_progress_dialog_layout, 7);
    }

    @Override
    public List collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent mapper, View view, int layoutId) {
        // A result of 0 means the id is not one of these seven layouts, so the method falls
        // through to null.
        int localizedLayoutId = layoutIds.get(layoutId);
        if (localizedLayoutId > 0) {
            final Object tag = view.getTag();
            // Every known layout needs a root tag, so a null tag fails here with a
            // RuntimeException rather than the per-layout IllegalArgumentException.
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch (localizedLayoutId) {
                case 1: {
                    // Example: activity_upgrade maps to index 1, and only the tag
                    // layout/activity_upgrade_0 builds a ListScreenBindingImpl; any other tag
                    // throws.
                    if ("layout/activity_upgrade_0".equals(tag)) {
                        return new ListScreenBindingImpl(mapper, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_upgrade is invalid. Received: " + tag);
                }
                case 2: {
                    if ("layout/activity_upgrade_info_0".equals(tag)) {
                        return new WebViewBindingImpl(mapper, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_upgrade_info is invalid. Received: " + tag);
                }
                case 3: {
                    if ("layout/activity_upgrade_settings_0".equals(tag)) {
                        return new SettingsBindingImpl(mapper, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_upgrade_settings is invalid. Received: " + tag);
                }
                case 4: {
                    if ("layout/audio_adjustor_layout_0".equals(tag)) {
                        return new SeekBarBindingImpl(mapper, view);
                    }
                    throw new IllegalArgumentException("The tag for audio_adjustor_layout is invalid. Received: " + tag);
                }
                case 5: {
                    if ("layout/tech_display_layout_0".equals(tag)) {
                        return new SwitchesBindingImpl(mapper, view);
                    }
                    throw new IllegalArgumentException("The tag for tech_display_layout is invalid. Received: " + tag);
                }
                case 6: {
                    if ("layout/upgradable_list_item_0".equals(tag)) {
                        return new ProgressItemBindingImpl(mapper, view);
                    }
                    throw new IllegalArgumentException("The tag for upgradable_list_item is invalid. Received: " + tag);
                }
                case 7: {
                    if ("layout/upgrade_progress_dialog_layout_0".equals(tag)) {
                        return new DualProgressBindingImpl(mapper, view);
                    }
                    throw new IllegalArgumentException("The tag for upgrade_progress_dialog_layout is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent mapper, View[] views, int layoutId) {
        // A null or empty array returns null before any lookup.
        if (views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = layoutIds.get(layoutId);
        if (localizedLayoutId > 0) {
            // Only the first view's tag is examined. This overload builds no binding, so it ends
            // in null unless that tag is missing for a known layout.
            final Object tag = views[0].getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }
}
