/*
 * Two-argument callback that combines an argument with an element and may throw any Throwable.
 */
package app.callback;

import kotlin.Function;

public interface BinaryFunction extends Function {
    Object combine(Object arg, Object elem) throws Throwable;
}
