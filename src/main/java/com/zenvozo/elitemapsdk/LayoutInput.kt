package com.zenvozo.elitemapsdk

/**
 * Which inset of each axis a layout reads: the one the control was set up with (source) or the
 * one it has now (current), e.g. after bottom controls were lifted above a panel.
 */
class LayoutInput(val xInsetType: InsetType, val yInsetType: InsetType) {

    enum class InsetType {
        source,
        current
    }

    companion object {
        val source = LayoutInput(InsetType.source, InsetType.source)
    }
}
