/*
 * Checks which detectors UpgradeViewModel offers a downloaded upgrade to. The test registers two
 * known devices through UpgradeUtils, places one upgrade file in the app's Upgrades folder, then
 * clicks each row and reads the error or the upgrade request the model publishes.
 */
package app.upgrade2;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import app.progress.ProgressItem;
import app.upgrade.Device;
import app.upgrade.UpgradeUtils;
import device.DeviceModel;

import com.talvero.R;
import com.talvero.controllers.DeviceManager;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpgradeViewModelTest {

    @Test
    public void aDownloadedUpgradeIsOfferedOnlyForAConnectedDetectorFrom4_1On() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clears a singleton an earlier test may have left, so getInstance builds a fresh one for
        // this application with no serial number set.
        DeviceManager.instance = null;
        DeviceManager manager = DeviceManager.getInstance(app);
        // This device runs V4.1036, below the version in the file name; the second device runs
        // V4.0010.
        UpgradeUtils.addDeviceInfo(app, new Device("1234567890",
                new String[] {"V4.1036", "C1.0003", "F1.0001", "U1.0001"}, DeviceModel.VALENTINE_ONE, false));
        UpgradeUtils.addDeviceInfo(app, new Device("1234567891",
                new String[] {"V4.0010", "C1.0003", "F1.0001", "U1.0001"}, DeviceModel.VALENTINE_ONE, false));
        File dir = new File(app.getFilesDir(), "Upgrades");
        dir.mkdirs();
        // An empty file is enough, because the name carries the serial number and version and only
        // the name is checked later.
        new File(dir, "1234567890_41037_unit.vri").createNewFile();
        UpgradeViewModel model = new UpgradeViewModel(app);
        List<ProgressItem> rows = model.getDevices().getValue();
        ProgressItem current = model.findDevice("1234567890");
        ProgressItem old = model.findDevice("1234567891");
        assertEquals(2, rows.size());

        // The V4.0010 device gets the not-supported message.
        model.onItemClick(null, old, 1);
        assertEquals(app.getString(R.string.msg_upgrade_version_not_supported), model.getErrorMessages().getValue());

        model.onItemClick(null, current, 0);
        // While the manager holds no serial number, the current device is refused as well.
        assertEquals(app.getString(R.string.error_cannot_install_sn), model.getErrorMessages().getValue());

        // Marks this serial number as the connected detector; the next click then publishes an
        // upgrade request naming the file.
        manager.serialNumber = "1234567890";
        model.onItemClick(null, current, 0);
        assertEquals("1234567890_41037_unit.vri",
                model.getUpgradeRequests().getValue().getString("com.talvero.upgrades.EXTRA_UPGRADE_FILE_NAME"));
    }
}
