/*
 * One-argument callback that maps an input object to a result and declares no checked exceptions.
 */
package app.callback;

import kotlin.Function;

public interface UnaryFunction extends Function {
    Object apply(Object input);
}
