/*
 * Maps the numeric status codes in upgrade replies to constants; UpgradeStatus and
 * UpgradeCompleted convert their parsed status integer through fromCode.
 */
package app.upgrade;

public enum StatusCode {
    UPGRADE_AVAILABLE(100),
    UPGRADE_NOT_AVAILABLE(101),
    INVALID_SERIAL_NUMBER(175),
    VRI_SERVER_ERROR(176),
    INVALID_REQUEST(177),
    WEB_SERVER_ERROR(178),
    UPGRADE_COMPLETED_RECORD(179),
    UNSUPPORTED_API_VERSION(180),
    DOWN_FOR_MAINTENANCE(181);

    public final int code;

    private StatusCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The text the upgrade screen shows for this status: its code and name. */
    public String getDescription() {
        // Example: DOWN_FOR_MAINTENANCE yields "181 down for maintenance".
        return code + " " + name().replace('_', ' ').toLowerCase();
    }

    /**
     * Uses an explicit switch rather than searching values(). Any code not listed, such as 200 or
     * a negative number, falls through to INVALID_REQUEST, so the result is never null.
     */
    public final static StatusCode fromCode(int code) {

        switch(code) {
            case 100:
                return UPGRADE_AVAILABLE;

            case 101:
                return UPGRADE_NOT_AVAILABLE;

            case 175:
                return INVALID_SERIAL_NUMBER;

            case 176:
                return VRI_SERVER_ERROR;

            case 177:
                return INVALID_REQUEST;

            case 178:
                return WEB_SERVER_ERROR;

            case 179:
                return UPGRADE_COMPLETED_RECORD;

            case 180:
                return UNSUPPORTED_API_VERSION;

            case 181:
                return DOWN_FOR_MAINTENANCE;

            default:
                return INVALID_REQUEST;
        }
    }

    /**
     * Builds a new array in declaration order on every call, so a caller can change its copy
     * without affecting other callers.
     */
    public static StatusCode[] all() {
        return new StatusCode[] {
                UPGRADE_AVAILABLE,
                UPGRADE_NOT_AVAILABLE,
                INVALID_SERIAL_NUMBER,
                VRI_SERVER_ERROR,
                INVALID_REQUEST,
                WEB_SERVER_ERROR,
                UPGRADE_COMPLETED_RECORD,
                UNSUPPORTED_API_VERSION,
                DOWN_FOR_MAINTENANCE
        };
    }
}
