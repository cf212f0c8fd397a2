/*
 * Sends each location event to every registered LocationListener; each notify method passes its
 * arguments unchanged to the listener method of the same event. Registration and the observer list
 * come from the platform's Observable base class.
 */
package com.zenvozo.carrymap.gps;

/**
 * The listeners of one location provider. Listeners are called from last to first while the lock is
 * held; registering a listener twice throws, as android.database.Observable does.
 */
public class LocationObservable extends android.database.Observable<LocationListener> {

    /**
     * Counting down lets a listener unregister itself from its own callback on the same thread,
     * because the lock is reentrant. Later entries shift, and no listener is skipped.
     */
    public void notifyLocationChanged(LocationResult result) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onLocationChanged(result);
            }
        }
    }

    public void notifyChangeSettings() {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onChangeSettings();
            }
        }
    }

    /**
     * Another thread registering or unregistering waits on the same lock until every listener has
     * been told.
     */
    public void notifyStopTrack() {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onStopTrack();
            }
        }
    }

    public void notifyStartTrack(boolean changedSettings, LocationResult result) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onStartTrack(changedSettings, result);
            }
        }
    }

    public void notifyProviderChange(String type) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onProviderChange(type);
            }
        }
    }

    /**
     * Both flags reach every listener unchanged; this class does not read them.
     */
    public void notifyLocationLost(boolean penalty, boolean penaltyFlooded) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onLocationLost(penalty, penaltyFlooded);
            }
        }
    }
}
