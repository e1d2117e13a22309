/*
 * Unchecked error for upgrade files whose sizes or checksum do not match.
 */
package app.upgrade;

public class UpgradeException extends RuntimeException {
    public UpgradeException(String message) {
        super(message);
    }
}
