package app.io;

import java.io.BufferedReader;

import app.json.adapters.ProfileHeaderAdapter;
import app.serialization.Serializer;
import app.serialization.SerializerBuilder;

// A name and a level, read through a serializer that has a registered adapter
// for this class.
public class UserSettings {

    public int level;
    public String name;

    public static final Serializer serializer;
    static {
        final SerializerBuilder serializerBuilder = new SerializerBuilder();
        // The adapter registered for UserSettings decides how name and level are read.
        serializerBuilder.registerAdapter(
                UserSettings.class, new ProfileHeaderAdapter());
        serializer = serializerBuilder.build();
    }

    // Returns the deserialized settings, or null if reading fails.
    public static UserSettings load(BufferedReader in) {
        try {
            // Any exception, including a failed cast, becomes null, so callers must check for
            // null.
            return (UserSettings) serializer.read(in, UserSettings.class);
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
