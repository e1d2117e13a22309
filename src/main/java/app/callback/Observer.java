package app.callback;

import functions.FunctionMarker;

/**
 * Marker type with no methods.
 */
public interface Observer extends FunctionMarker {
}
