// Stand-in for the map engine's TrackObservable: the track manager's listeners, called last to first.
package com.zenvozo.carrymap.sdk.map.manager.track;

import android.database.Observable;

import com.zenvozo.carrymap.sdk.geometry.Geometry;

public class TrackObservable extends Observable<TrackListener> {
    public void notifyStartTrack() {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--)
                mObservers.get(i).onStartTrack();
        }
    }

    public void notifyStopTrack(Geometry geometry) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--)
                mObservers.get(i).onStopTrack(geometry);
        }
    }

    public void notifyGeometryChanged(Geometry geometry) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--)
                mObservers.get(i).onGeometryChanged(geometry);
        }
    }

    public void notifyProvidersNotAvailable() {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--)
                mObservers.get(i).onProvidersNotAvailable();
        }
    }
}
