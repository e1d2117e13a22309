/*
 * Works like UpgradeNow, including the fn file name, but the reply's type must match
 * EFR_UPGRADE_NOW.
 */
package app.upgrade;

import java.util.Map;

public class EfrUpgradeNow extends UpgradeNow {

    public EfrUpgradeNow(Map response) {
        super( UpgradeType.EFR_UPGRADE_NOW, response );
    }

    public static EfrUpgradeNow parseEfr( String response ) {
        return new EfrUpgradeNow(UpgradeUtils.parseQueryString(response));
    }

}
