package com.zenvozo.carrymap.gps;

/**
 * Receives each new fix as a LocationResult; the other callbacks report tracking and provider
 * state changes.
 */
public interface LocationListener {
    void onLocationChanged(LocationResult locationResult);
    public void onChangeSettings();
    /** Called when location provider is stopped */
    public void onStopTrack();
    /** Called when location provider is started */
    public void onStartTrack(boolean changedSettings, LocationResult location);
    /** Called when location provider changes it's status */
    public void onProviderChange(String type) ;
    /** Called when no location update for a given time */
    public void onLocationLost(boolean penalty, boolean penaltyFlooded);


}
