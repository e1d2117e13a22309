/*
 * Parses an upgrade-completed reply and keeps only the numeric status; it repeats the checks in
 * UpgradeStatus without extending that class.
 */
package app.upgrade;

import java.util.Map;

public class UpgradeCompleted {
    public final int status;
    public final int typeCode;

    public UpgradeCompleted( Map response ) {
        UpgradeType type = UpgradeType.UPGRADE_COMPLETED;
        typeCode = type.getCode();
        String statusString = (String) response.get("status");
        String typeString = (String) response.get("type");

        // The checks run in order: missing status, missing type, then a type other than "27", the
        // code of UPGRADE_COMPLETED as rendered by UpgradeType.toString. Each one throws
        // IllegalArgumentException.
        if( statusString == null ) {
            throw new IllegalArgumentException("Missing required parameters: missing value for status parameter.");
        } else if( typeString == null ) {
            throw new IllegalArgumentException("Missing required parameters: missing value for type parameter.");
        } else if( !typeString.equals( type.toString() ) ) {
            throw new IllegalArgumentException( String.format("Invalid value for the type parameters received: %s, expected %s", typeString, type ) );
        }

        // A non-numeric status throws NumberFormatException.
        status = Integer.parseInt(statusString);
    }

    public static UpgradeCompleted parse( String response ) {
        return new UpgradeCompleted( UpgradeUtils.parseQueryString( response) );
    }

    public StatusCode getStatus() {
        return StatusCode.fromCode(status);
    }
}
