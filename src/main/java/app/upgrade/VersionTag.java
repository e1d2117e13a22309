/*
 * Tags that UpgradeUtils.getParamType assigns to version strings; Device looks for V1, and
 * UpgradeDatum stores the tag of each image.
 */
package app.upgrade;

public enum VersionTag {

    V1("V1"),
    U1("U1"),
    F1("F1"),
    C1("C1"),
    Invalid("Invalid");

    public final String name;

    private VersionTag(final String name) {
        this.name = name;
    }

    public static VersionTag[] all() {
        return new VersionTag[] {
            V1,
            U1,
            F1,
            C1,
            Invalid
        };
    }

}
