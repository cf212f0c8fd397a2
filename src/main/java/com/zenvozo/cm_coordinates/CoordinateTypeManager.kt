/*
 * Keeps the coordinate display mode in memory and in private shared preferences, stored as an int
 * under a key that matches the preferences file name. The init block loads the stored int into the
 * SyncStorage cache. coordinateType reads that cache and falls back to DMS; assigning it calls
 * setValue, which updates the cache and then calls write.
 */
package com.zenvozo.cm_coordinates

import android.content.Context
import android.content.SharedPreferences
import com.zenvozo.ade.core.ADE

object CoordinateTypeManager: SyncStorage<CoordinateTypeManager.CoordinateType>() {

    private var sharedPreferenceKey = "coordinateTypeModePreferences"

    private val sharedPreferences = ADE.context
        .getSharedPreferences(sharedPreferenceKey, Context.MODE_PRIVATE)

    var coordinateType: CoordinateType
        get() = value ?: CoordinateType.DMS
        set(settings) {
            setValue(settings)
        }

    /**
     * Must stay below the sharedPreferences initializer, because setup calls read, which uses it.
     */
    init {
        setup()
    }

    override fun read(): CoordinateType? {
        // When nothing is stored, the default 0 yields DMS; an unknown stored int yields null.
        val coordValue = sharedPreferences.getInt(sharedPreferenceKey, 0)
        return CoordinateType.createCoordinateType(coordValue)
    }

    override fun write(value: CoordinateType) {
        val edit = sharedPreferences.edit()
        edit.putInt(sharedPreferenceKey, coordinateType.ordinal)
        edit.apply()
    }

    @Suppress("unused")
    enum class CoordinateType(private val type: Int) {
        DMS(0),
        DD(1),
        METERS(2);

        companion object {
            fun createCoordinateType(type: Int): CoordinateType? {
                return when (type) {
                    0 -> DMS
                    1 -> DD
                    2 -> METERS
                    else -> null
                }
            }
        }

        // Cycles to the next type, skipping METERS unless it is to be shown
        fun next(showMeters: Boolean): CoordinateType {
            // For example, DD(1) with showMeters false gives 2, which is skipped, so the result is
            // DMS; METERS(2) gives 3, which wraps to DMS.
            var nextValue = type + 1
            if (nextValue > 2 || (nextValue == 2 && !showMeters)) {
                nextValue = 0
            }
            for (value in entries) {
                if (nextValue == value.type) {
                    return value
                }
            }
            return this
        }
    }
}
