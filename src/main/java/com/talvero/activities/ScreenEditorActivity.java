package com.talvero.activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.talvero.R;

import java.util.Collections;
import java.util.List;

import app.alerts3.Screen;

/**
 * "Screen Swipe Order": turns each main screen on or off and moves it up the swipe order. Every
 * change is stored at once; the main screen reloads the list when it starts.
 */
public class ScreenEditorActivity extends AppCompatActivity {
    public List<Screen> screens;
    public LinearLayout list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_editor);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        list = findViewById(R.id.screen_list);
        screens = Screen.loadScreens(this);
        showScreens();
    }

    public void showScreens() {
        list.removeAllViews();
        for (int i = 0; i < screens.size(); i++) {
            final int index = i;
            Screen screen = screens.get(i);
            LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.screen_editor_row, list, false);
            CheckBox check = row.findViewById(R.id.screen_enabled);
            check.setText(screen.getTitle());
            check.setChecked(screen.isChecked());
            check.setOnCheckedChangeListener((button, checked) -> {
                screen.setChecked(checked);
                Screen.saveScreens(this, screens);
            });
            Button up = row.findViewById(R.id.screen_up);
            up.setEnabled(i > 0);
            up.setOnClickListener(v -> {
                Collections.swap(screens, index, index - 1);
                Screen.saveScreens(this, screens);
                showScreens();
            });
            list.addView(row);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
