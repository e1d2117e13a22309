/*
 * Read-only locale list view; unwrap returns the underlying list.
 */
package app.compat;

import java.util.Locale;

public interface LocaleListInterface {
    Object unwrap();

    String toLanguageTags();

    Locale get(int index);

    boolean isEmpty();

    int size();
}
