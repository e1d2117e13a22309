/*
 * Round-trips SweepDefinition through its five-byte form: one control byte, then the upper and the
 * lower frequency limit, each two bytes with the high byte first.
 */
package app.radar.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SweepDefinitionTest {

    @Test
    public void encodesControlByteAndBigEndianLimits() {
        // The arguments are index, commit, lower and upper, as the decode test confirms, so upper
        // 0x1234 is written before lower 0x0056.
        byte[] bytes = new SweepDefinition(3, true, 0x0056, 0x1234).toBytes();
        assertArrayEquals(new byte[] {(byte) 0xC3, 0x12, 0x34, 0x00, 0x56}, bytes);
        // The expected bytes keep only the index's low six bits (69 becomes 5), always set the top
        // bit and add 0x40 for commit: 0x80 | 5 here, and 0x80 | 0x40 | 3 above.
        assertEquals((byte) 0x85, new SweepDefinition(69, false, 1, 2).toBytes()[0]);
    }

    @Test
    public void decodesWhatItEncodes() {
        SweepDefinition read = new SweepDefinition();
        // Decoding starts at offset 5; 0x8CA0 is 36000 and 0x8360 is 33632.
        assertTrue(read.readFrom(new byte[] {0, 0, 0, 0, 0, (byte) 0xC5, (byte) 0x8C, (byte) 0xA0, (byte) 0x83, 0x60}, 5));
        assertEquals(5, read.getIndex());
        assertTrue(read.isCommit());
        assertEquals(36000, read.getUpperFreq());
        assertEquals(33632, read.getLowerFreq());

        SweepDefinition plain = new SweepDefinition();
        plain.readFrom(new SweepDefinition(1, false, 33900, 34100).toBytes(), 0);
        assertFalse(plain.isCommit());
        assertEquals(34100, plain.getUpperFreq());
    }
}
