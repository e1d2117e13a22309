/*
 * Checks the protocol at the byte level: how commands are framed for the two detector models, how
 * MessageDecoder pulls frames out of a receive buffer through a factory, which reply class the
 * factory gives an id, and how a display status frame is read. The expected bytes are written out
 * in full, so any change to the framing shows up as an array mismatch.
 */
package app.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.alertdata.FlagsField;
import app.alerts.CommandFactory;
import app.band.GrowableByteArray;
import app.logic.LogicMode;
import app.radar.model.BoxState;
import app.status.DeviceStatus;
import device.DeviceModel;
import protocol.command.SetOptionCommand;
import protocol.command.SetThresholdCommand;
import protocol.response.BooleanStatusMessage;
import protocol.response.ByteStatusMessage;
import protocol.response.FlagMessage;

@RunWith(RobolectricTestRunner.class)
public class PacketFramingTest {

    /**
     * Turns int literals into bytes so values above 0x7F need no casts; each value is cut to its
     * low 8 bits.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Test
    public void commandsAreFramedWithAChecksumOnlyForTheChecksummedDetector() {
        // The same option command takes 8 bytes for the checksummed model and 7 for the other: the
        // extra byte sits just before the last one, and two header bytes differ as well.
        assertArrayEquals(bytes(0xAA, 0xDA, 0xE6, 0x36, 0x02, 0x05, 0xA7, 0xAB),
                new SetOptionCommand(DeviceModel.VALENTINE_ONE, (byte) 5).getBytes());
        assertArrayEquals(bytes(0xAA, 0xD9, 0xE6, 0x36, 0x01, 0x05, 0xAB),
                new SetOptionCommand(DeviceModel.VALENTINE_ONE_NO_CHECKSUM, (byte) 5).getBytes());
        // Re-encoded with a payload byte from its own header fields.
        assertArrayEquals(bytes(0xAA, 0xDA, 0xE6, 0x32, 0x02, 0x01, 0x9F, 0xAB),
                new SetThresholdCommand(DeviceModel.VALENTINE_ONE, DeviceModel.VALENTINE_ONE, 4.1032, true).getBytes());
    }

    @Test
    public void replyBytesAreDecodedIntoTheirFieldClass() {
        GrowableByteArray buffer = new GrowableByteArray(8);
        CommandFactory factory = new CommandFactory();
        // Noise, a frame with a wrong checksum, then half of a SAVVY status frame.
        buffer.addAll(bytes(0x00, 0xAA, 0xD6, 0xE2, 0x72, 0x03, 0x37, 0x03, 0x12, 0xAB, 0xAA, 0xD6, 0xE2, 0x72));
        // No whole valid frame yet, so the decoder returns null and keeps the partial frame for
        // the next call.
        assertNull(MessageDecoder.decode(factory, buffer, DeviceModel.VALENTINE_ONE));
        // Supplies the remaining five bytes of the partial frame.
        buffer.addAll(bytes(0x03, 0x37, 0x03, 0x11, 0xAB));

        // The factory maps this reply to a FlagsField whose flags hold the detector state.
        BoxState state = ((FlagsField) MessageDecoder.decode(factory, buffer, DeviceModel.VALENTINE_ONE)).getFlags();
        assertEquals(55, state.getSpeed());
        assertTrue(state.isUnmuteEnabled() && state.isOverride());
        // The noise, the rejected frame and the decoded frame were all consumed, leaving the
        // buffer empty.
        assertEquals(0, buffer.size());
    }

    @Test
    public void theFactoryGivesEachUpgradeReplyIdTheClassItsRequestWaitsFor() {
        CommandFactory factory = new CommandFactory();
        // The second argument is the same in all three calls, so only the id picks the class.
        assertTrue(factory.create(0x82, 9) instanceof BooleanStatusMessage);
        assertTrue(factory.create(0x8B, 9) instanceof FlagMessage);
        assertTrue(factory.create(0x8D, 9) instanceof ByteStatusMessage);
    }

    @Test
    public void displayStatusTellsSolidFromBlinkingLights() {
        GrowableByteArray buffer = new GrowableByteArray(16);
        // Laser and front arrow in the on phase, laser only in the off phase; muted; logic mode 2.
        buffer.addAll(bytes(0xAA, 0xD6, 0xEA, 0x31, 0x06, 0x3F, 0x00, 0x03, 0x01, 0x08, 0x02, 0xAB));
        // Decoded with MessageFactory and the model without a checksum, unlike the frames above.
        DeviceStatus status = (DeviceStatus) MessageDecoder.decode(new MessageFactory(), buffer,
                DeviceModel.VALENTINE_ONE_NO_CHECKSUM);
        // The front arrow, lit only in the on phase, reads as enabled but not solid; the laser,
        // lit in both phases, reads as active.
        assertTrue(status.isLaserActive() && status.isFrontArrowEnabled() && !status.isFrontArrowSolid());
        assertTrue(status.isFlashA() && status.isFlashB());
        assertTrue(status.isMuted());
        assertEquals(LogicMode.LogicKa, status.getLogicMode());
    }
}
