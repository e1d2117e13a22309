/*
 * Base for parsed upgrade replies. The constructor takes the key-value map from
 * UpgradeUtils.parseQueryString, requires status plus a type equal to the expected UpgradeType's
 * code, and reads the optional fields with defaults. Subclasses only choose the type and add
 * fields, and the getters turn the raw numbers into a StatusCode and boolean checks.
 */
package app.upgrade;

import java.util.Map;

public abstract class UpgradeStatus {

    public final int status;
    /**
     * Holds the version entries picked out by UpgradeUtils.filterVersionKeys, or null; getV1Value
     * reads the v1 key from it.
     */
    public final Map extras;
    public final int typeCode;

    public final String unitName;
    public final String errorMessage;

    public final int fileSize;
    public final short deviceTypeCode;
    public final int hardwareVersion;
    public final int firmwareRevision;
    public final int upgradeRequired;
    public final int errorCode;

    public UpgradeStatus(UpgradeType type, Map response) {
        typeCode = type.getCode();
        String statusString = (String) response.get("status");
        String typeString = (String) response.get("type");

        // type is compared as a string with UpgradeType.toString, which is the decimal code, such
        // as "23" for UPGRADE_AVAILABLE; any other value throws IllegalArgumentException.
        if( statusString == null ) {
            throw new IllegalArgumentException("Missing required parameters: missing value for status parameter.");
        } else if( typeString == null ) {
            throw new IllegalArgumentException("Missing required parameters: missing value for type parameter.");
        } else if( !typeString.equals( type.toString() ) ) {
            throw new IllegalArgumentException( String.format("Invalid value for the type parameters received: %s, expected %s", typeString, type ) );
        }

        status = Integer.parseInt(statusString);

        Map file = UpgradeUtils.filterVersionKeys(response);
        if( file != null ) {
            extras = file;
        } else {
            extras = null;
        }

        // Each optional key below defaults to 0 or null when absent. A numeric key that is present
        // but not a number throws NumberFormatException and fails the whole parse.
        if (response.containsKey("fs")) {
            fileSize = Integer.valueOf((String) response.get("fs"));
        } else {
            fileSize = 0;
        }

        if (response.containsKey("dpt")) {
            deviceTypeCode = Short.valueOf((String) response.get("dpt"));
        } else {
            deviceTypeCode = 0;
        }

        if (response.containsKey("un")) {
            unitName = (String) response.get("un");
        } else {
            unitName = null;
        }

        if (response.containsKey("hw")) {
            hardwareVersion = Integer.valueOf((String) response.get("hw"));
        } else {
            hardwareVersion = 0;
        }

        if (response.containsKey("fr")) {
            firmwareRevision = Integer.valueOf((String) response.get("fr"));
        } else {
            firmwareRevision = 0;
        }

        if (response.containsKey("ru")) {
            upgradeRequired = Integer.valueOf((String) response.get("ru"));
        } else {
            upgradeRequired = 0;
        }

        if (response.containsKey("errMsg")) {
            errorMessage = (String) response.get("errMsg");
        } else {
            errorMessage = null;
        }

        if (response.containsKey("errCode")) {
            errorCode = Integer.valueOf((String) response.get("errCode"));
        } else {
            errorCode = 0;
        }
    }

    public String getErrorMessage() { return errorMessage; }
    public StatusCode getStatus() { return StatusCode.fromCode(status); }
    public String getUnitName() { return unitName; }
    /**
     * Returns an empty string, not null, when there is no extras map or it has no v1 key.
     */
    public String getV1Value() {
        if (extras != null && extras.containsKey("v1") ) {
            return (String) extras.get("v1");
        } else {
            return "";
        }
    }
    /**
     * Only the value 1 counts; 0, 2 or a missing ru all give false.
     */
    public boolean isUpgradeRequired() { return upgradeRequired == 1; }
    public boolean isUpgradeAvailable() { return getStatus() == StatusCode.UPGRADE_AVAILABLE; }
}
