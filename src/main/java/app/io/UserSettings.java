package app.io;

import java.io.BufferedReader;

import app.json.adapters.ProfileHeaderAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

// A name and a level, read through a serializer that has a registered adapter
// for this class.
public class UserSettings {

    public int level;
    public String name;

    public static final Gson serializer;
    static {
        final GsonBuilder serializerBuilder = new GsonBuilder();
        // The adapter registered for UserSettings decides how name and level are read.
        serializerBuilder.registerTypeAdapter(
                UserSettings.class, new ProfileHeaderAdapter());
        serializer = serializerBuilder.create();
    }

    // Returns the deserialized settings, or null if reading fails.
    public static UserSettings load(BufferedReader in) {
        try {
            // Any exception, including a failed cast, becomes null, so callers must check for
            // null.
            return serializer.fromJson(in, UserSettings.class);
        } catch (Exception e) {
            return null;
        }
    }

    public String getName() {
        return this.name;
    }

    public int getLevel() {
        return this.level;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
