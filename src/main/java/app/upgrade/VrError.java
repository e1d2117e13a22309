/*
 * Immutable pair of an error code and a description. of is a shorthand for the constructor, and
 * toString renders both on one line, for example VRError {errorCode = 5, description = 'x'}.
 */
package app.upgrade;

public class VrError {

    public final int errorCode;
    public final String description;

    public VrError(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    public static VrError of( int errorCode, final String description ) {
        return new VrError(errorCode, description);
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return String.format("VRError {errorCode = %d, description = '%s'}", errorCode, description);
    }

}
