package app.callback;

import functions.FunctionMarker;

public interface BinaryFunction extends FunctionMarker {
    /**
     * Combines an argument with an element; may throw.
     */
    Object combine(Object arg, Object elem) throws Throwable;
}
