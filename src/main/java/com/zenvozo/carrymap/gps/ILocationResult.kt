/*
 * Common type of location outcomes, each of which exposes its fixType.
 */
package com.zenvozo.carrymap.gps

interface ILocationResult {
    val fixType: FixType
}
