package app.upgrade2;

import app.callbacks.Connection;
import app.io.V1Controller;
import app.io.MutableValue;

import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableByte;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.talvero.R;
import com.talvero.controllers.DeviceManager;

/**
 * Holds two device levels (defaults 6 and 4), reads them from the device when it is connected and
 * its version has volume levels (isVersionNotSet), and writes them back on every change.
 */
public class DeviceViewModel extends AndroidViewModel {
    public final ObservableBoolean loaded;
    public final ObservableByte levelA;
    public final ObservableByte levelB;
    public final ObservableBoolean pending;
    public MutableValue statusData;
    public Handler handler;
    public DeviceManager controller;
    public MutableValue resultData;

    public DeviceViewModel(Application application) {
        super(application);
        handler = new Handler(Looper.getMainLooper());
        levelA = new ObservableByte((byte)6);
        levelB = new ObservableByte((byte)4);
        loaded = new ObservableBoolean(false);
        pending = new ObservableBoolean(false);
        statusData = new MutableValue<>();
        resultData = new MutableValue<>();
        controller = DeviceManager.getInstance(application);
        connect(controller);
    }

    public final void pushLevels(byte a, byte b){
        V1Controller settings = controller.getSettings();
        // Writes only under the same condition connect uses before reading, so writes happen only
        // where a read could have happened.
        if(controller.isConnectedToDevice() && settings.isVersionNotSet()) {
            Connection connection = controller.getConnection();
            connection.writeLevels(a, b, (byte)-1, null);
        }

    }


    public LiveData getStatusData() {
        return statusData;
    }


    public LiveData getResultData() {
        return resultData;
    }

    public String getResString(int id) {
        return getApplication().getString(id);
    }

    /**
     * Runs on the main thread through postResult. loaded becomes true once any reply arrives,
     * even on error; levels update only on success, and data must hold at least two bytes.
     */
    public final void applyResult(final String error, final byte[] data) {
        loaded.set(true);
        if (error != null) {
            statusData.setValue(getResString(R.string.error_storing_data));
        }else {
            levelA.set(data[0]);
            levelB.set(data[1]);
        }
    }

    public final void postResult(final byte[] params, final String error){
        // The read callback may arrive off the main thread; posting to the main-looper handler
        // keeps state changes on the UI thread.
        handler.post(() -> applyResult(error, params));
    }

    public void clearResult() {
        resultData.call();
    }


    public void setLevelA(int level) {
        // Clamps to 0..9, e.g. 12 becomes 9 and -3 becomes 0, so the byte cast never wraps.
        int  value = Math.max(Math.min(level, 9), 0);
        levelA.set((byte)(value));
        pushLevels(levelA.get(), levelB.get());
    }

    public void setLevelB(int level){
        int  value = Math.max(Math.min(level, 9), 0);
        levelB.set((byte)(value));
        pushLevels(levelA.get(), levelB.get());
    }

    public void reconnect() {
        connect(controller);
    }

    /**
     * Clears loaded first so it stays false until a reply arrives. Returns false without reading
     * when not connected or when the version has no volume levels.
     */
    public boolean connect(DeviceManager dm) {
        loaded.set(false);
        boolean can_connect = true;
        if(dm.isConnectedToDevice() && dm.getSettings().isVersionNotSet()) {
            Connection connection = dm.getConnection();
            connection.readLevels((params, error) -> {
                postResult((byte[])params, error);
            });
        }else {
            can_connect = false;
        }

        return can_connect;
    }
}
