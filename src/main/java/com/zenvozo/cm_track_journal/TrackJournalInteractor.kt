package com.zenvozo.cm_track_journal

import com.zenvozo.carrymap.sdk.IObservable
import com.zenvozo.carrymap.sdk.IObserver
import com.zenvozo.carrymap.sdk.SDKObservable
import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.StorageOutput
import com.zenvozo.threading.MainThread
import com.zenvozo.threading.SerialBackgroundThread

/**
 * Reads and deletes tracks on the serial background queue; items and results arrive on the main thread.
 */
class TrackJournalInteractor(private val repository: ITrackJournalRepository) : ITrackJournalInteractor {

    private val items = SDKObservable<Array<TrackJournalData>>(emptyArray())

    override fun getItem(guid: String, onItemReceived: (Result<StorageOutput>) -> Unit) {
        SerialBackgroundThread.getInstance().post {
            val result = runCatching { repository.getStorageOutput(guid) ?: throw NoSuchElementException(guid) }
            MainThread.getInstance().post { onItemReceived(result) }
        }
    }

    override fun removeItem(guid: String) {
        SerialBackgroundThread.getInstance().post {
            repository.removeItem(guid)
            reload()
        }
    }

    /**
     * The observer gets the list read anew from the journal, then the list after each removal.
     */
    override fun subscribeAllItems(observer: IObserver<Array<TrackJournalData>>): IObservable.ISubscription {
        val subscription = items.subscribe(observer)
        SerialBackgroundThread.getInstance().post { reload() }
        return subscription
    }

    private fun reload() {
        val list = repository.allItems.toTypedArray()
        MainThread.getInstance().post { items.accept(list, true) }
    }
}
