/*
 * Reads the device's TECH_DISPLAY configuration into three observable flags and writes them back
 * on request through DeviceManager's connection. connect issues the read and handleResponse
 * applies the reply; sendConfig encodes the flags into six bytes and writes them, while load
 * resets the configuration and reads it again. applyPower runs before each write and sends power
 * only when it differs from defaultFlag. firstRun persists across replies so only the first one
 * takes flag A from defaultFlag.
 */
package app.upgrade2;

import app.callbacks.Connection;
import app.io.V1Controller;
import app.io.MutableValue;
import app.radar.model.StatusBytes;

import androidx.databinding.ObservableBoolean;

import device.DeviceModel;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.talvero.controllers.DeviceManager;

/**
 * Mirrors three display bits from the device configuration. loaded turns true once a read reply is
 * applied.
 */
public class TechDisplayViewModel extends AndroidViewModel {
    public final ObservableBoolean flagA;
    public final ObservableBoolean loaded;
    public final ObservableBoolean flagC;
    /**
     * Starts true and is never changed here; it seeds flag A on the first reply and is the
     * reference for applyPower.
     */
    public final ObservableBoolean defaultFlag;
    public MutableValue statusData;
    public Handler handler;
    public DeviceManager controller;
    public MutableValue errorData;
    public MutableValue actionData;
    public final ObservableBoolean flagB;
    /**
     * Cleared by the first successful reply and never reset, so later connects read flag A from
     * the device.
     */
    public boolean firstRun;
    public MutableValue pendingData;

    public TechDisplayViewModel(Application application) {
        super(application);
        handler = new Handler(Looper.getMainLooper());
        flagA = new ObservableBoolean(false);
        flagB = new ObservableBoolean(false);
        flagC = new ObservableBoolean(false);
        loaded = new ObservableBoolean(false);
        defaultFlag = new ObservableBoolean(true);
        statusData = new MutableValue<>();
        errorData = new MutableValue<>();
        actionData=new MutableValue<>();
        pendingData = new MutableValue<>();
        firstRun = true;
        controller = DeviceManager.getInstance(application);

    }



    public void reconnectTech() {
        connect(controller);
    }

    /**
     * Returns true once the read is issued, not when it succeeds. loaded stays false until
     * handleResponse runs.
     */
    public boolean connect(DeviceManager dm) {
        loaded.set(false);
        if(dm.isConnectedToDevice()) {
            Connection connection = dm.getConnection();
            connection.readConfig(DeviceModel.TECH_DISPLAY, (params, error) -> {
                handleResponse((byte[]) params, error);
            });
            return true;
        }
        return false;
    }


    /**
     * Retries by writing the current flags again, not by reading them.
     */
    public void retry() {
        sendConfig();
    }


    public void load() {
        V1Controller settings = controller.getSettings();
        if(controller.isConnectedToDevice()) {
            Connection connection = controller.getConnection();
            // With defaultFlag true, planned false sends setPower(false) before the reset.
            applyPower(connection, false);
            connection.resetConfig(DeviceModel.TECH_DISPLAY, (error) -> {
                logStatus(error);
            });
            // The read is issued right after resetConfig, without waiting for its callback.
            connect(controller);

        }
    }

    public final void sendConfig() {
        V1Controller settings = controller.getSettings();
        if(controller.isConnectedToDevice()) {
            Connection connection = controller.getConnection();
            // Power follows flagA: it is sent only when flagA differs from defaultFlag.
            applyPower(connection, flagA.get());
            // Every byte starts as -1, all bits set, and the setters below apply the flags before
            // val is written.
            byte[] val = {-1, -1, -1, -1, -1, -1};
            StatusBytes bytes = new StatusBytes(val);
            // Flags A and C use the clear-bit setters and B the set-bit one, matching the getters
            // in handleResponse so a read after a write gives back the same flags.
            bytes.setBit0Clear(flagA.get());
            bytes.setBit1(flagB.get());
            bytes.setBit2Clear(flagC.get());
            connection.writeConfig(DeviceModel.TECH_DISPLAY, val, (error) -> {
                logTechFailure(error);
            });
        }
    }

    public LiveData<Void> getActionData() {
        return actionData;
    }


    public LiveData<Void> getErrorData() {
        return errorData;
    }

    public LiveData<Void> getPendingData() {
        return pendingData;
    }


    public LiveData<String> getStatusData() {
        return statusData;
    }

    public static void logStatus(final String err){

    }
    public static void logTechFailure(final String err){

    }

    /**
     * Error replies are ignored and leave the flags and loaded unchanged.
     */
    public final void handleResponse(final byte[] result, final String error) {
        if(error != null){

        }
        else{
            StatusBytes bytes = new StatusBytes(result);
            // the first response keeps the default value for flag A
            if(firstRun){
                // Example: the first reply sets flag A to true from defaultFlag whatever bit 0
                // holds; later replies use isBit0Clear.
                flagA.set(defaultFlag.get());
                firstRun = false;
            }else{

                flagA.set(bytes.isBit0Clear());
            }

            flagB.set(bytes.isBit1Set());
            flagC.set(bytes.isBit2Clear());
            loaded.set(true);
            // ClearTask posts null to pendingData from AsyncTask's background executor, so pending
            // observers hear of each successful load.
            AsyncTask.execute(
                    new ClearTask(this));
        }
    }

    // only sends the power state when it differs from the default
    public final void applyPower(final Connection connection, final boolean planned) {
        // With defaultFlag true, planned false gives true == true and sends setPower(false);
        // planned true gives false == true, so nothing is sent.
        if(!planned == defaultFlag.get()){
            connection.setPower(planned, false, null);
        }
    }

    public void clearAction() {
        actionData.call();
    }

    /**
     * The setters change only local state; nothing reaches the device until sendConfig or retry
     * runs.
     */
    public void setFlagA(boolean state) {
        flagA.set(state);
    }
    public void setFlagC(boolean state) {
        flagC.set(state);
    }
    public void clearError() {
        errorData.call();
    }

    public void setFlagB(boolean state) {
        flagB.set(state);
    }


    /**
     * Static accessor that lets ClearTask reach pendingData.
     */
    public static  MutableValue pendingOf(TechDisplayViewModel t){return t.pendingData;}
}
