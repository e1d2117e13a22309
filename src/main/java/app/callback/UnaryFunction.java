package app.callback;

import functions.FunctionMarker;

public interface UnaryFunction extends FunctionMarker {
    /**
     * Maps one value to another.
     */
    Object apply(Object input);
}
