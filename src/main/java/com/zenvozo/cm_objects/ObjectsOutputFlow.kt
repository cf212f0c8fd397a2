/*
 * Builds a Keeper from the given DetectRow at construction and exposes it as a CMBasic app flow.
 */
package com.zenvozo.cm_objects

import com.zenvozo.carrymap.controls.core.keeper.Keeper
import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.cm_basic.CMBasic

class ObjectsOutputFlow(detectRow: DetectRow) : CMBasic.AppFlow {

    val keeper = Keeper(detectRow)

}
