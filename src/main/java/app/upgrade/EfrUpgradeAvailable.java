/*
 * Parses a query-string reply into an upgrade-available status that is checked against the
 * EFR_UPGRADE_AVAILABLE type code instead of the plain one.
 */
package app.upgrade;

import java.util.Map;

public class EfrUpgradeAvailable extends UpgradeAvailable {

    public EfrUpgradeAvailable(Map response) {
        super( UpgradeType.EFR_UPGRADE_AVAILABLE, response );
    }

    public static EfrUpgradeAvailable parseEfr( String response ) {
        return new EfrUpgradeAvailable(UpgradeUtils.parseQueryString(response));
    }

}
