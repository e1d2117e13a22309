/*
 * Enumerates bands, each holding the display label that toString returns; allBands builds a fresh
 * array of every constant in declaration order.
 */
package app.band;

public enum Band {
    X("X"),
    Ku("Ku"),
    K("K"),
    Ka("Ka"),
    Ka_Lo("Ka Lo"),
    Ka_Mid("Ka Mid"),
    Ka_Hi("Ka Hi"),
    POP("POP"),
    No_Band("No Band");
    
    public final String label;

    private Band(String str) {
        this.label = str;
    }

    public static Band[] allBands() {
        return new Band[]{X, Ku, K, Ka, Ka_Lo, Ka_Mid, Ka_Hi, POP, No_Band};
    }

    public String toString() {
        return this.label;
    }
}
