/*
 * Fixed int resource identifiers grouped as constants in an abstract class, which cannot be
 * instantiated.
 */
package app.resources;

/**
 * Centralized constants for resource IDs.
 */
public abstract class ResourceIds {
    public static final int PRIMARY_ID   = 2130968623;
    public static final int SECONDARY_ID = 2130969215;
    public static final int TERTIARY_ID  = 2130969454;
}
