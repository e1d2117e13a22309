/*
 * Builds locale lists from Locale arrays or a comma-separated language-tag string and exposes them
 * through one small API. Every instance the factories create holds a LocaleListPlatformWrapper, so
 * indexing, size, tag output, equality and hashing all go to the platform LocaleList. LocaleHelper
 * decides whether two locales count as the same language and region. It treats the two
 * pseudo-locales as matching only themselves.
 */
package app.compat;

import androidx.core.text.ICUCompat;

import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListCompat {

    public final LocaleListInterface impl;
    /**
     * Built during class initialization from an empty varargs call, so it wraps a zero-length
     * platform list; getEmpty hands out this one shared instance.
     */
    public static final LocaleListCompat EMPTY = forLocales();

    public LocaleListCompat(LocaleListInterface impl) {
        this.impl = impl;
    }

    public static LocaleListCompat forLocales(Locale... locales) {
        return wrap(Api24Impl.toPlatformList(locales));
    }

    public static LocaleListCompat forLanguageTags(String tags) {
        // Null or empty input skips parsing and returns the shared empty list.
        if (tags == null || tags.isEmpty()) {
            return getEmpty();
        } else {
            // The -1 limit keeps trailing empty entries, so "en,fr," yields three tags, the last
            // one empty and still passed to forLanguageTag.
            String[] tagsList = tags.split(",", -1);
            Locale[] localeArr = new Locale[tagsList.length];
            for (int i = 0; i < localeArr.length; i++) {
                localeArr[i] = LocaleHelper.forLanguageTag(tagsList[i]);
            }
            return forLocales(localeArr);
        }
    }

    public Locale get(int index) {
        return impl.get(index);
    }

    public boolean isEmpty() {
        return impl.isEmpty();
    }

    public boolean equals(Object o) {
        // Two instances are equal when their wrapped implementations are, which compare the
        // underlying platform lists.
        return o instanceof LocaleListCompat && impl.equals(((LocaleListCompat) o).impl);
    }

    public int size() {
        return impl.size();
    }

    public String toLanguageTags() {
        return impl.toLanguageTags();
    }

    public int hashCode() {
        return impl.hashCode();
    }

    public String toString() {
        return impl.toString();
    }

    public static LocaleListCompat getEmpty() {
        return EMPTY;
    }

    public static LocaleListCompat wrap(LocaleList locales) {
        return new LocaleListCompat(new LocaleListPlatformWrapper(locales));
    }

    public abstract static class Api24Impl {
        public static LocaleList toPlatformList(Locale... locales) {
            return new LocaleList(locales);
        }

        public static LocaleList getAdjustedDefault() {
            return LocaleList.getAdjustedDefault();
        }

        public static LocaleList getDefault() {
            return LocaleList.getDefault();
        }
    }

    public abstract static class LocaleHelper {

        public static final Locale[] PSEUDO_LOCALES = {
            new Locale("en", "XA"),
            new Locale("ar", "XB")
        };

        public static Locale forLanguageTag(String str) {
            return Locale.forLanguageTag(str);
        }

        public static boolean isPseudoLocale(Locale locale) {
            for (Locale pseudoLocale : PSEUDO_LOCALES) {
                if (pseudoLocale.equals(locale)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Equal locales match and different languages never do. Past that,
         * ICUCompat.maximizeAndGetScript decides using scripts, or countries when locale1 yields
         * no script.
         */
        public static boolean areEquivalent(Locale locale1, Locale locale2) {
            if (locale1.equals(locale2)) {
                return true;
            }
            if (!locale1.getLanguage().equals(locale2.getLanguage())) {
                return false;
            }
            // Pseudo-locales only match themselves
            if (isPseudoLocale(locale1) || isPseudoLocale(locale2)) {
                return false;
            }

            String maximizedLocale1 = ICUCompat.maximizeAndGetScript(locale1);
            // When maximizeAndGetScript gives nothing for locale1, a locale1 without a country matches any
            // same-language locale, for example "en" and "en-GB". Otherwise the countries must be
            // equal.
            if (maximizedLocale1.isEmpty()) {
                String country1 = locale1.getCountry();
                return country1.isEmpty() || country1.equals(locale2.getCountry());
            }
            // Reached only when locale1 yields a script. Countries are ignored here, so two
            // same-language locales with equal maximized scripts match whatever their regions.
            String maximizedLocale2 = ICUCompat.maximizeAndGetScript(locale2);
            return maximizedLocale1.equals(maximizedLocale2);
        }
    }

}
