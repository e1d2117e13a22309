/*
 * Parses an upgrade-available reply: parse splits the query string into a map, and the base class
 * checks status and type and reads the optional fields.
 */
package app.upgrade;

import java.util.Map;

public class UpgradeAvailable extends UpgradeStatus {

    public UpgradeAvailable( Map response ) {
        this( UpgradeType.UPGRADE_AVAILABLE, response );
    }

    public UpgradeAvailable( UpgradeType upgradeType, Map response ) {
        super( upgradeType, response );
    }

    public static UpgradeAvailable parse( String response ) {
        return new UpgradeAvailable( UpgradeUtils.parseQueryString( response ) );
    }

}
