/*
 * Lists service-side error codes, each with a readable description built from its constant name;
 * for example, MISSING_MODEL_FOR_SERVICE has code 10000 and "missing model for service".
 */
package app.upgrade;

public enum ServiceError {

    MISSING_MODEL_FOR_SERVICE( 10000 );

    public final int code;
    /** The text the upgrade screen shows for this error. */
    public final String description = name().replace('_', ' ').toLowerCase();

    private ServiceError( final int code ) {
        this.code = code;
    }

    public static ServiceError[] all() {
        return new ServiceError[] {
                MISSING_MODEL_FOR_SERVICE
        };
    }

}
