/*
 * Gives services a do-nothing DeviceManager.Listener, so each service overrides only the events it
 * handles. The answers the listener returns are fixed here too, and onCommand, isSilent and
 * wantsUi all answer false until a subclass overrides them. No service can be bound; it runs only
 * while started.
 */
package app.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.alerts.ExtendedPayload;
import app.alerts3.DeviceScanner;
import app.logic.LogicMode;
import app.profile.Profile;
import app.bluetooth.ConnectionState;
import app.status.DeviceStatus;

import com.talvero.controllers.DeviceManager;

/**
 * Base of the app's services: a started (unbound) service that listens to DeviceManager. Every
 * listener event is ignored unless a subclass overrides it; a service never wants the UI and never
 * keeps the connection silent.
 */
public abstract class BaseService extends Service implements DeviceManager.Listener {

    @Override
    public IBinder onBind(Intent intent) {
        // A null binder means clients cannot bind to the service.
        return null;
    }

    @Override
    public void onConnectionStateChanged(ConnectionState state, boolean demo) {
    }

    // Called by subclasses when the link reports Disconnected.
    public void onDisconnected() {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public boolean isSilent() {
        return false;
    }

    @Override
    public void onConnecting() {
    }

    @Override
    public void onError(String error) {
    }

    @Override
    public void onBogeyModeChanged(LogicMode mode) {
    }

    @Override
    public boolean wantsUi() {
        return false;
    }

    @Override
    public void onStatusChanged(DeviceStatus status) {
    }

    @Override
    public void onProfileChanged(Profile profile) {
    }

    @Override
    public void onAlert(ExtendedPayload alert) {
    }

    @Override
    public boolean onCommand(String command) {
        // Answers false for every command until overridden.
        return false;
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onDeviceListChanged(DeviceScanner deviceList) {
    }

    @Override
    public void onNameChanged(String name) {
    }

    @Override
    public void onProfileLoaded(Profile profile) {
    }

    @Override
    public void onVersionChanged(double version) {
    }
}
