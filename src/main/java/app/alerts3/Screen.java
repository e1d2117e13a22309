/*
 * Models one selectable screen as a title and an on/off flag, and stores the user's list of
 * screens in the private "ValentinePreferences" file. loadScreens reads the stored list if
 * present. Otherwise it migrates an older brace-delimited value from the default preferences, or
 * falls back to the four defaults. In the fallback and migration paths it saves the result, so the
 * next load takes the first path. Stored text comes from serializeScreens as "title,enabled" items
 * joined by ", ".
 */
package app.alerts3;

import com.talvero.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class Screen implements CheckableItem {
    private static final String VALENTINE_SCREENS = "VALENTINE_SCREENS";

    /**
     * The title is the identity used by equals and the key used by iconFor.
     */
    public String title;
    public boolean enabled;
    public Drawable icon;
    // A required screen can't be turned off in SelectableAdapter while it is the only one on.
    public boolean required;

    public Screen(String title, boolean enabled) {
        this.title = title;
        this.enabled = enabled;
    }

    public Screen() {
        this.title = null;
        this.enabled = false;
    }


    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public boolean isChecked() {
        return this.enabled;
    }

    @Override
    public void setChecked(boolean value) {
        this.enabled = value;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    public static List defaultScreens() {
        List<Screen> screens = new ArrayList<>(4);

        screens.add(new Screen("V1 Screen", true));
        screens.add(new Screen("Quad Screen", true));
        screens.add(new Screen("Picture Screen", true));
        screens.add(new Screen("List Screen", true));

        return screens;
    }

    public static List loadScreens(Context context) {
        SharedPreferences valentinePreferences = context.getSharedPreferences("ValentinePreferences", Context.MODE_PRIVATE);
        List<Screen> screens;

        // Example stored value: "V1 Screen,true, Quad Screen,false". Splitting on ", " gives the
        // items, and splitting each item on "," gives the title and the flag.
        if (valentinePreferences.contains(VALENTINE_SCREENS)) {
            String screensStr = valentinePreferences.getString(VALENTINE_SCREENS, null);

            String[] screenArr = screensStr.split(", ");

            screens = new ArrayList<>(4);

            for (String s : screenArr) {
                String[] params = s.split(",");
                // Boolean.parseBoolean gives false for anything other than "true" in any case.
                screens.add(new Screen(params[0], Boolean.parseBoolean(params[1])));
            }

            return screens;
        } else {
            // migration from the default preferences
            SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            if (defaultPreferences.contains(VALENTINE_SCREENS)) {
                String screensStr = defaultPreferences.getString(VALENTINE_SCREENS, null);
                // The old key is removed before parsing, so an unusable old value is not tried
                // again; the defaults are used instead.
                defaultPreferences.edit().remove(VALENTINE_SCREENS).apply();

                if (screensStr != null && !screensStr.isEmpty()) {
                    screens = parseScreens(screensStr);

                    // Only a migrated list of exactly four screens is kept; any other count falls
                    // back to the defaults.
                    if (screens.size() == 4) {
                        saveScreens(context, screens);
                        return screens;
                    }
                }
            }

            screens = defaultScreens();
            saveScreens(context, screens);

            return screens;
        }
    }

    /**
     * apply writes to disk in the background, while reads from the same preferences see the new
     * value at once.
     */
    public static void saveScreens(Context context, List screens) {
        String screensString = serializeScreens(screens);

        SharedPreferences preferences = context.getSharedPreferences("ValentinePreferences", Context.MODE_PRIVATE);
        preferences.edit()
            .putString(VALENTINE_SCREENS, screensString)
            .apply();
    }

    public static String serializeScreens(List screens) {
        StringBuilder screensString = new StringBuilder();
        int count = screens.size();

        for (int i = 0; i < count; i++) {
            screensString.append(((Screen) screens.get(i)).toStorageString());
            if (i < count - 1) {
                screensString.append(", ");
            }
        }

        return screensString.toString();
    }

    public static Screen parseScreen(String screenString) {
        String title;
        boolean enabled;

        if (screenString == null) {
            return null;
        }

        // Strips braces and double quotes, so "screen":"Quad Screen","enabled":true becomes
        // screen:Quad Screen,enabled:true before it is split into key-prefixed parts.
        screenString = screenString.replaceAll("[{}\"]", "");
        String[] pairs = screenString.split(",");
        title = null;
        enabled = false;

        for (String part : pairs) {
            if (part.startsWith("screen:")) {
                title = part.substring("screen:".length());
            } else if (part.startsWith("enabled:")) {
                enabled = Boolean.parseBoolean(part.substring("enabled:".length()));
            }
        }

        // Returns null when no screen: part was found or its value is empty. A missing enabled:
        // part leaves the flag false.
        if (!(title == null || title.isEmpty())) {
            Screen item = new Screen();
            item.title = title;
            item.enabled = enabled;
            return item;
        }

        return null;
    }

    public static List parseScreens(String screensString) {
        screensString = screensString.trim();
        List<Screen> parsedScreens = new ArrayList<>(4);

        // In the older format each item is cut to the text between its first { and its last }.
        // Items lacking either brace, or yielding no title, are skipped.
        for (String screenString : screensString.split(", ")) {
            if (screenString != null && !screenString.isEmpty()) {
                int startIndex = screenString.indexOf("{");
                int endIndex = screenString.lastIndexOf("}");

                if (startIndex != -1 && endIndex != -1) {
                    String cleanScreenString = screenString.substring(startIndex + 1, endIndex);

                    Screen item = parseScreen(cleanScreenString);
                    if (item != null) {
                        parsedScreens.add(item);
                    }
                }
            }
        }

        return parsedScreens;
    }

    public static Drawable iconFor(Context context, String screen) {
        // Any title not listed, including "V1 Screen", gets the default icon.
        switch (screen) {
            case "Quad Screen":
                return context.getDrawable(R.drawable.screen_quad);
            case "Picture Screen":
                return context.getDrawable(R.drawable.screen_picture);
            case "List Screen":
                return context.getDrawable(R.drawable.screen_list);
            default:
                return context.getDrawable(R.drawable.screen_default);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            // Compares titles only, so the enabled flag does not affect equality.
            return title.equals(((Screen) o).title);
        } else {
            return false;
        }
    }

    public String toStorageString() {
        // %b writes "true" or "false", which is the text loadScreens parses back.
        return String.format("%s,%b", title, enabled);
    }

    @Override
    public String toString() {
        return "Screen{" + "Screen = " + title + ", is enabled = " + enabled + '}';
    }
}
