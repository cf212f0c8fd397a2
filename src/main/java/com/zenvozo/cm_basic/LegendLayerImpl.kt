/*
 * Wraps a legend source and its optional MapLayer. Priority and visibility pass through to the
 * layer, while name, load and base state are read from it only while it is not disposed. Without a
 * map layer, title and description subscriptions emit the stored values once and return no
 * subscription.
 */
package com.zenvozo.cm_basic

import com.zenvozo.ade.core.util.collection.CollectionUtils
import com.zenvozo.ade.core.util.collection.filter.Filtered
import com.zenvozo.carrymap.controls.core.explorer2.source.Source
import com.zenvozo.carrymap.controls.core.legend2.LegendLayer
import com.zenvozo.carrymap.sdk.IObservable
import com.zenvozo.carrymap.sdk.IObserver
import com.zenvozo.carrymap.sdk.subscribeAndCall
import com.zenvozo.carrymap.sdk.map.layer.MapLayer

import java.io.Serializable
import java.util.Comparator

class LegendLayerImpl(
    override val source: Source,
    override val mapLayer: MapLayer?,
    private val nameValue: String?,
    val description: String?
) :
    LegendLayer, Filtered<MapLayer>, Serializable {

    /**
     * Starts from the map layer's priority, or 1 without one, and the setter writes through to the
     * layer. Priority 0 marks a base layer.
     */
    var priority: Int = mapLayer?.priority?: 1
        set(value) {
            mapLayer?.priority = value
            field = value
        }

    class PriorityComparator : Comparator<LegendLayerImpl> {
        override fun compare(lhs: LegendLayerImpl, rhs: LegendLayerImpl): Int {
            // A layer without a map layer compares by its default or assigned priority.
            return lhs.priority.compareTo(rhs.priority)
        }
    }

    val name: String?
        get() {
            // An explicit name wins; otherwise an absent or disposed layer gives null.
            return nameValue ?: if (mapLayer == null || mapLayer.isDispose) null else mapLayer.name
        }

    fun subscribeToTitle(observer: IObserver<String>): IObservable.ISubscription? {
        // Callers must accept a null subscription here. The stored name, or "" if it is null, is
        // passed as both arguments.
        if (mapLayer == null) {
            observer.onNext(name ?: "", name ?: "")
            return null
        } else {
            return mapLayer.titleObservable.subscribeAndCall(observer)
        }
    }

    fun subscribeToDescription(observer: IObserver<String>): IObservable.ISubscription? {
        if (mapLayer == null) {
            observer.onNext(description ?: "", description ?: "")
            return null
        } else {
            return mapLayer.descriptionObservable.subscribeAndCall(observer)
        }
    }

    override fun filterBy(query: MapLayer): Boolean {
        return CollectionUtils.safeEquals(mapLayer, query)
    }

    fun isLoad(): Boolean {
        return mapLayer != null && !mapLayer.isDispose && mapLayer.isLoad
    }

    val isBaseLayer: Boolean
        get() = mapLayer != null && !mapLayer.isDispose && mapLayer.priority == 0

    var isVisible: Boolean
        get() = mapLayer != null && !mapLayer.isDispose && mapLayer.isVisible
        set(isVisible) {
            // Setting is ignored without a map layer, and reading then stays false.
            mapLayer?.isVisible = isVisible
        }

    /**
     * Only source is hashed, so instances that compare equal (which share source) hash alike even
     * after priority changes.
     */
    override fun hashCode(): Int {
        return source.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as LegendLayerImpl
        return this.source == other.source && this.priority == other.priority && this.isBaseLayer == other.isBaseLayer
    }
}
