/*
 * Implements every LocationListener callback with an empty body, so a subclass overrides only the
 * events it needs and all other notifications are silently ignored.
 */
package com.zenvozo.carrymap.gps;

public abstract class SimpleLocationListener implements LocationListener {

    @Override
    public void onLocationChanged(LocationResult locationResult) {

    }

    @Override
    public void onChangeSettings() {

    }

    @Override
    public void onStopTrack() {

    }

    @Override
    public void onStartTrack(boolean changedSettings, LocationResult location) {

    }

    @Override
    public void onProviderChange(String type) {

    }

    @Override
    public void onLocationLost(boolean penalty, boolean penaltyFlooded) {

    }
}
