/*
 * Adapts android.os.LocaleList to LocaleListInterface by forwarding each call to the held list.
 */
package app.compat;

import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListPlatformWrapper implements LocaleListInterface {

    public final LocaleList list;

    public LocaleListPlatformWrapper(Object localeList) {
        // The argument must be a LocaleList, or the cast throws ClassCastException.
        list = (LocaleList) localeList;
    }

    public Object unwrap() {
        return list;
    }

    public String toLanguageTags() {
        return list.toLanguageTags();
    }

    public boolean equals(Object obj) {
        // Equality holds when the other implementation's unwrapped object equals this platform
        // list.
        return list.equals(((LocaleListInterface) obj).unwrap());
    }

    public Locale get(int index) {
        return list.get(index);
    }

    public int hashCode() {
        return list.hashCode();
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public int size() {
        return list.size();
    }

    public String toString() {
        return list.toString();
    }
}
