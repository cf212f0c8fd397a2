// Stand-in for the map engine's CompassObservable: the compass provider's listeners, called last to first.
package com.zenvozo.carrymap.sdk.map.manager.location.compass

import android.database.Observable

class CompassObservable : Observable<CompassListener>() {
    fun notifyCompassChanged(direction: Direction?, bearing: Float) {
        synchronized(mObservers) {
            for (i in mObservers.indices.reversed())
                mObservers[i].onCompassChanged(direction, bearing)
        }
    }

    fun notifyStartTrack() {
        synchronized(mObservers) {
            for (i in mObservers.indices.reversed())
                mObservers[i].onStartTrack()
        }
    }

    fun notifyStopTrack() {
        synchronized(mObservers) {
            for (i in mObservers.indices.reversed())
                mObservers[i].onStopTrack()
        }
    }
}
