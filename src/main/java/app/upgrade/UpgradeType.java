/*
 * Names the reply types with the numeric codes that appear in the type parameter. toString returns
 * that code, for example "24" for UPGRADE_NOW, and UpgradeStatus and UpgradeCompleted compare the
 * reply against it.
 */
package app.upgrade;

public enum UpgradeType {
    UPGRADE_AVAILABLE(23),
    UPGRADE_NOW(24),
    UPGRADE_COMPLETED(27),
    EFR_UPGRADE_AVAILABLE(28),
    EFR_UPGRADE_NOW(29);

    public final int code;

    private UpgradeType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return Integer.toString(code);
    }

    public static UpgradeType[] all() {
        return new UpgradeType[] {
                UPGRADE_AVAILABLE,
                UPGRADE_NOW,
                UPGRADE_COMPLETED,
                EFR_UPGRADE_AVAILABLE,
                EFR_UPGRADE_NOW,
        };
    }
}
