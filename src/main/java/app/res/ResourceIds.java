/*
 * Holds one integer resource identifier as a constant, assigned once in a static initializer.
 */
package app.res;

public abstract class ResourceIds {
    public static final int resourceId;

    static {
        resourceId = 2131427378;
    }
}
