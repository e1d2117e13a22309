package app.status;

import app.logic.LogicMode;
import app.message.DeviceMessage;

/**
 * Stand-in for the device maker's packet library (not available): the detector's display status,
 * written from the callers' getters. Payload layout (this stand-in's own choice; frame bytes):
 * <pre>
 * [5]  seven-segment image in the blink-on phase (bits 0-6 = segments a-g, bit 7 = dot)
 * [6]  seven-segment image in the blink-off phase
 * [7]  lights in the blink-on phase: bit 0 laser, bit 1 front, bit 2 side, bit 3 rear arrow
 * [8]  lights in the blink-off phase, same bits
 * [9]  state: bit 0 running, bit 1 detecting, bit 2 alerts enabled, bit 3 muted, bit 4 has data,
 *      bit 5 connected, bit 6 alert active
 * [10] logic mode in bits 0-1: 1 all bogeys, 2 logic, 3 advanced logic, 0 unknown
 * </pre>
 * A light set in both phases is solid; in one phase only, it blinks.
 */
public class DeviceStatus extends DeviceMessage {
    public static final int LASER = 0x01;
    public static final int FRONT = 0x02;
    public static final int SIDE = 0x04;
    public static final int REAR = 0x08;

    public DeviceStatus(int capacity) {
        super(capacity);
    }

    private int at(int index) {
        byte[] bytes = getBytes();
        return index < bytes.length ? bytes[index] & 0xFF : 0;
    }

    private boolean lit(int light) {
        return ((at(7) | at(8)) & light) != 0;
    }

    private boolean solid(int light) {
        return (at(7) & at(8) & light) != 0;
    }

    private boolean state(int bit) {
        return (at(9) & (1 << bit)) != 0;
    }

    public byte getBlinkOnSegments() {
        return (byte) at(5);
    }

    public byte getBlinkOffSegments() {
        return (byte) at(6);
    }

    public boolean isLaserActive() {
        return lit(LASER);
    }

    /** Laser light in the blink-on phase. */
    public boolean isFlashA() {
        return (at(7) & LASER) != 0;
    }

    /** Laser light in the blink-off phase. */
    public boolean isFlashB() {
        return (at(8) & LASER) != 0;
    }

    public boolean isAlerting() {
        return isLaserActive();
    }

    /** The laser flag, as AlertController takes it. */
    public boolean getFlags() {
        return isLaserActive();
    }

    public boolean isFrontArrowEnabled() {
        return lit(FRONT);
    }

    public boolean isFrontArrowSolid() {
        return solid(FRONT);
    }

    public boolean isSideArrowEnabled() {
        return lit(SIDE);
    }

    public boolean isSideArrowSolid() {
        return solid(SIDE);
    }

    public boolean isRearArrowEnabled() {
        return lit(REAR);
    }

    public boolean isRearArrowSolid() {
        return solid(REAR);
    }

    public boolean isFrontActive() {
        return isFrontArrowEnabled();
    }

    public boolean isRearActive() {
        return isRearArrowEnabled();
    }

    public boolean isRunning() {
        return state(0);
    }

    public boolean isDetecting() {
        return state(1);
    }

    public boolean isAlertsEnabled() {
        return state(2);
    }

    public boolean isMuted() {
        return state(3);
    }

    public boolean hasData() {
        return state(4);
    }

    public boolean isConnected() {
        return state(5);
    }

    public boolean isAlertActive() {
        return state(6);
    }

    public LogicMode getLogicMode() {
        int mode = at(10) & 0x03;
        return mode == 0 ? LogicMode.Unknown : LogicMode.values()[mode - 1];
    }
}
