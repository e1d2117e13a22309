/*
 * Robolectric tests of upgrade file parsing and date checks. A legacy-format file is assembled
 * byte by byte: a length-prefixed Base64 header, a format string, then one record preceded by a
 * one-byte checksum that can be offset to break it. UpgradeFile parses the file.
 * UpgradeUtils.isValidDate is probed on either side of the year 2000.
 */
package app.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpgradeFileTest {

    /** A v1.0 file: one record, its one-byte sum (here above 127) after the device bytes. */
    private static byte[] legacyFile(int sumOffset) throws Exception {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write("V4.1037".getBytes());
        record.write(new byte[] {0, 0, 0, 5});
        record.write("IMAGE".getBytes());
        int sum = 0;
        // Every record byte is summed as unsigned. When the sum is written later as a single byte,
        // only its low 8 bits are kept.
        for (byte b : record.toByteArray()) sum += b & 0xFF;
        byte[] header = Base64.encode("upgrade".getBytes(), Base64.NO_WRAP);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // write(int) stores only the low 8 bits of the header length. The Base64 of the 7-byte
        // "upgrade" is 12 characters, so the file starts with the byte 12.
        file.write(header.length);
        file.write(header);
        file.write("v1.0000".getBytes());
        file.write(new byte[] {1, 1, (byte) (sum + sumOffset)});
        file.write(record.toByteArray());
        return file.toByteArray();
    }

    @Test
    public void aLegacyFileIsCheckedByItsOneByteSum() throws Exception {
        UpgradeDatum[] data = new UpgradeFile(legacyFile(0)).getUpgradeData();
        assertEquals(1, data.length);
        assertEquals("V4.1037", data[0].getVersion());
        assertArrayEquals("IMAGE".getBytes(), data[0].copyData());

        // An offset of 1 makes the stored sum disagree with the record bytes, and the constructor
        // must reject the file.
        assertThrows(UpgradeException.class, () -> new UpgradeFile(legacyFile(1)));
    }

    @Test
    public void aTenCharacterDateIsValidFromTheYear2000() {
        assertTrue(UpgradeUtils.isValidDate("12/31/2024"));
        assertFalse(UpgradeUtils.isValidDate("12/31/1999"));
    }
}
