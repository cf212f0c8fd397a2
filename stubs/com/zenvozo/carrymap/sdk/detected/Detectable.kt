// Stand-in for the map engine's Detectable: a source of found features (a layer), named for the user.
package com.zenvozo.carrymap.sdk.detected

interface Detectable {
    val name: String?
}
