/*
 * Inflates the upgrade progress layout through data binding and attaches a ProgressModel. It
 * checks that model changes reach the percent texts, the progress bar and the title once the main
 * looper runs.
 */
package app.binding;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;

import androidx.databinding.DataBindingUtil;

import com.talvero.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.progress.ProgressModel;

@RunWith(RobolectricTestRunner.class)
public class DualProgressBindingTest {

    @Test
    public void modelChangesReachTheTaggedViews() {
        DualProgressBindingImpl binding = DataBindingUtil.inflate(
                LayoutInflater.from(RuntimeEnvironment.getApplication()), R.layout.upgrade_progress_dialog_layout, null, false);
        ProgressModel model = new ProgressModel();
        binding.setItem(model);
        // Bindings are applied on a later main-looper pass, so the views are stale until the
        // looper is idled.
        ShadowLooper.idleMainLooper();
        assertEquals("0%", binding.firstPercentText.getText().toString());

        model.setOverallProgress(40);
        model.setDeviceProgressText("Writing");
        ShadowLooper.idleMainLooper();

        assertEquals("40%", binding.firstPercentText.getText().toString());
        assertEquals(40, binding.firstProgress.getProgress());
        assertEquals("Writing", binding.secondTitleText.getText().toString());
        // Only the overall progress changed, so the second percent keeps its initial value.
        assertEquals("0%", binding.secondPercentText.getText().toString());
    }
}
