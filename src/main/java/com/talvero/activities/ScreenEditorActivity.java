/*
 * Loads one list of Screen objects and passes that same list instance to both adapters: the
 * vertical switch list and the horizontal order strip. A switch change is forwarded to the strip
 * and a dismissal in the strip is forwarded back to the switch list, and each is saved
 * immediately. Drag reordering is saved in onPause. Every save writes the strip's entries, so the
 * strip decides the stored order.
 */
package com.talvero.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvero.R;

import java.util.List;

import app.adapters.DragReorderCallback;
import app.adapters.ReorderableAdapter;
import app.adapters.SelectableAdapter;
import app.adapters.SwitchListAdapter;
import app.alerts3.Screen;

/**
 * "Screen Swipe Order": the switches turn each main screen on or off, and the strip of the screens
 * that are on is dragged sideways to reorder them or swiped up or down to turn one off. The strip's
 * list holds the order; the main screen reloads it when it starts.
 */
public class ScreenEditorActivity extends AppCompatActivity
        implements SwitchListAdapter.SwitchListener, ReorderableAdapter.ReorderListener {
    public SelectableAdapter selectableAdapter;
    public ReorderableAdapter reorderableAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_editor);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        List<Screen> screens = Screen.loadScreens(this);
        for (Screen screen : screens) {
            // Icons are set from each title before either adapter is built.
            screen.icon = Screen.iconFor(this, screen.title);
        }

        selectableAdapter = new SelectableAdapter(this, screens);
        RecyclerView list = findViewById(R.id.screen_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(selectableAdapter);

        reorderableAdapter = new ReorderableAdapter(this, screens);
        RecyclerView order = findViewById(R.id.screen_order);
        order.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        order.setAdapter(reorderableAdapter);
        // Left and right are passed as the drag directions to suit the horizontal strip, and up
        // and down as the swipe directions.
        new ItemTouchHelper(new DragReorderCallback(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, () -> true, reorderableAdapter)).attachToRecyclerView(order);
    }

    public void save() {
        Screen.saveScreens(this, reorderableAdapter.getEntries());
    }

    @Override
    public void onItemChecked(boolean status, Object data) {
        // The checked row's Screen reaches the strip before saving, so the stored list already
        // includes the change.
        reorderableAdapter.updateEntry((Screen) data);
        save();
    }

    @Override
    public void onInfoButtonClicked(View view) {
        // Shown only for a required screen, and this list marks none.
    }

    @Override
    public void onEntryDismissed(Screen screen) {
        // The dismissed screen is passed back to the switch list before saving, so both lists and
        // the stored order agree.
        selectableAdapter.updateScreen(screen);
        save();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A drag changes only the order, which is stored here.
        save();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
