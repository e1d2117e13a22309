/*
 * Checks that ScreenEditorActivity stores both its edits: a screen turned off when its row is
 * clicked, and a new strip order when the editor pauses. The stored state is read back through
 * Screen.loadScreens, whose elements are cast to Screen. It is compared by checked state and by
 * title order.
 */
package com.talvero.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import app.alerts3.Screen;

import com.talvero.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreenEditorActivityTest {

    @Test
    public void turningAScreenOffAndDraggingTheStripAreStored() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<ScreenEditorActivity> controller = Robolectric.buildActivity(ScreenEditorActivity.class).setup();
        ScreenEditorActivity activity = controller.get();
        // Idling lets the RecyclerViews lay out, so view holders exist for the positions used
        // below.
        ShadowLooper.idleMainLooper();

        RecyclerView list = activity.findViewById(R.id.screen_list);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The check is read back before any pause, so the click itself stores the change.
        assertFalse(((Screen) Screen.loadScreens(context).get(1)).isChecked());

        // The strip now shows V1, Picture and List; dragging its first icon onto the second swaps
        // them around the hidden Quad screen, and leaving the editor stores the order.
        ShadowLooper.idleMainLooper();
        RecyclerView order = activity.findViewById(R.id.screen_order);
        // Calls the adapter's move callback directly with holders 0 and 1 instead of simulating a
        // touch drag.
        activity.reorderableAdapter.onItemMoved(order.findViewHolderForAdapterPosition(0), order.findViewHolderForAdapterPosition(1));
        // Pausing is the step that writes the order to storage.
        controller.pause();

        List<String> titles = new ArrayList<>();
        for (Object screen : Screen.loadScreens(context)) {
            titles.add(((Screen) screen).getTitle());
        }
        assertEquals("[Picture Screen, Quad Screen, V1 Screen, List Screen]", titles.toString());
    }
}
