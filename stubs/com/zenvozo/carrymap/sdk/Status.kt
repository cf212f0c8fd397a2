// Stand-in for the map engine's Status: the state of a value that loads, holding what exists so far.
package com.zenvozo.carrymap.sdk

import java.io.Serializable

sealed class Status<T>(val existing: T?) : Serializable {
    class LOADING<T>(existing: T?) : Status<T>(existing)
    class READY<T>(existing: T?) : Status<T>(existing)
}
