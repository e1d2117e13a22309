package com.talvero.controllers;

import android.content.Context;

/**
 * Provides speed of the device in metric system.
 */
public interface SpeedProvider
{
    void setMode(int mode);

    float getSpeed();

    boolean isProviderEnabled();

    boolean isAvailable();

    /**
     * The only implementation this returns is GPS-backed.
     */
    public static SpeedProvider create(Context context)
    {
        return new GpsSpeedProvider(context);
    }

}
