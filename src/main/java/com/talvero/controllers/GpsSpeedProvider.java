package com.talvero.controllers;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.io.DebugLog;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Reports GPS speed in km/h, or -1 when no fix with speed from the last 3 seconds exists.
 * Availability changes are broadcast locally.
 */
public class GpsSpeedProvider implements LocationListener, SpeedProvider {

	public final String provider;
	public LocationManager locationManager;
	public volatile int mode = 0;
	public volatile float lastSpeed = -1;
	public Handler handler; // Handler thread where our speed listener
								// is registered.
	public Location lastLocation; // Last measured location.
	public LocalBroadcastManager notifier; // Sends out changes in the
											// availability of this provider.
	public volatile boolean available; // Currently we can provide
										// reasonable speed.

	public static final boolean hasRecentSpeed(Location location) {
		// Measured on the elapsed-realtime clock, so changes to the wall clock do not affect
		// freshness.
		if (location == null || !location.hasSpeed()) {
			return false;
		}
		final long time = location.getElapsedRealtimeNanos();
		final long delta = SystemClock.elapsedRealtimeNanos() - time;
		return delta < 3000000000L; // less than 3 seconds ago
	}

	public GpsSpeedProvider(Context context) {
		super();

		notifier = LocalBroadcastManager.getInstance(context);

		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		final Criteria spec = new Criteria();
		spec.setSpeedRequired(true);
		spec.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
		spec.setAccuracy(Criteria.ACCURACY_FINE);

		// May be null when no enabled provider meets the criteria. Every caller checks for that.
		provider = locationManager.getBestProvider(spec, true);
	}

	@Override
	public void setMode(int mode) {
		// Only mode 1 starts updates. Any other value stops them.
		if (this.mode == mode)
			return;

		if (mode == 1)
			startUpdates();
		else
			stopUpdates();
		this.mode = mode;

		// Reconsider availability when the mode is toggled.
		updateAvailable(false);
	}

	@Override
	public float getSpeed() {
		// See if speed is still reasonable.

		synchronized (this) {
			if (!hasRecentSpeed(lastLocation)) {
				// Speed is no longer reasonable consider ourselves as
				// unavailable!
				updateAvailable(false);
				return -1;
			} else {
				// The speed comes in metres per second; multiplying by 3.6 gives km/h, e.g. 25 m/s
				// becomes 90 km/h.
				return (lastLocation.getSpeed() * 3.6F);
			}
		}
	}

	@Override
	public boolean isProviderEnabled() {

		if (provider == null || provider.isEmpty()) {
			DebugLog.logDebug("V1LocManager",
					"We don't have provider suitable for determining speed");
			// With no suitable provider this still reports enabled, after logging.
			return true;
		}

		return locationManager.isProviderEnabled(provider);
	}

	@Override
	public synchronized boolean isAvailable() {
		return available;
	}

	public final void updateAvailable(final boolean avail) {
		// send broadcast only if available is changed
		setAvailable(avail, false);

	}

	/**
	 * Broadcasts only on a change unless force is set. Becoming unavailable drops the cached
	 * location, so getSpeed then returns -1.
	 */
	public final synchronized void setAvailable(final boolean avail,
			final boolean force) {

		if (available != avail || force) {
			available = avail;

			final Intent intent = new Intent(
					"com.talvero.controllers.ACTION_LOCATION_AVAILABLE");
			notifier.sendBroadcast(intent);

			if (!available)
			{
				lastLocation = null;
			}
		}
	}

	/**
	 * Starts requesting location updates
	 */
	public final void startUpdates()
	{
		if (provider == null || provider.isEmpty())
		{
			return;
		}
		// Each start creates a new looper thread. stopUpdates quits the one currently held in
		// handler.
		final HandlerThread thread = new HandlerThread("LocationThread");
		thread.start();
		handler = new Handler(thread.getLooper());
		// Requests updates every 750 ms with no minimum distance, delivered on the location
		// thread.
		locationManager.requestLocationUpdates(provider, 750, 0, this,
				thread.getLooper());
	}

	/**
	 * Stops requesting location updates and cleans resources.
	 */
	public final void stopUpdates() {
		if (handler != null) {
			final Looper looper = handler.getLooper();
			if (looper != null) {
				looper.quitSafely();
			}
		}
		locationManager.removeUpdates(this);
	}

	// -- LocationListener interface
	@Override
	public void onLocationChanged(final Location location) {
		// Only a location with a recent speed makes the speed available.
		if (hasRecentSpeed(location)) {
			synchronized (this) {
				lastLocation = location;
			}
			updateAvailable(true);
		} else {
			updateAvailable(false);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {

		// this.provider is non-null here, because updates are only registered when a provider
		// exists.
		if (this.provider.equals(provider)) {
			updateAvailable(false);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

}
