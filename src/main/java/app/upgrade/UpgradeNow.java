/*
 * Parses an upgrade-now reply and adds the fn parameter as the file name to the fields
 * UpgradeStatus reads; fileName is null when fn is absent. The second constructor lets
 * EfrUpgradeNow supply its own type.
 */
package app.upgrade;

import java.util.Map;

public class UpgradeNow extends UpgradeStatus {

    public final String fileName;

    public UpgradeNow( Map response ) {
        this( UpgradeType.UPGRADE_NOW, response );
    }

    public UpgradeNow( UpgradeType upgradeType, Map response ) {
        super( upgradeType, response );
        if (response.containsKey("fn")) {
            fileName = (String) response.get("fn");
        } else {
            fileName = null;
        }
    }

    public static UpgradeNow parse( String response ) {
        return new UpgradeNow( UpgradeUtils.parseQueryString( response) );
    }

    public String getFileName() { return fileName; }
}
