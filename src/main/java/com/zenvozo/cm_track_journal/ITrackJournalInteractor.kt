/*
 * Contract for fetching one stored track by guid through a Result callback, removing one, and
 * subscribing to the full entry array.
 */
package com.zenvozo.cm_track_journal

import com.zenvozo.carrymap.sdk.IObservable
import com.zenvozo.carrymap.sdk.IObserver
import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.StorageOutput

interface ITrackJournalInteractor {

    fun getItem(guid: String, onItemReceived: (Result<StorageOutput>) -> Unit)
    fun removeItem(guid: String)
    fun subscribeAllItems(observer: IObserver<Array<TrackJournalData>>): IObservable.ISubscription

}
