package com.zenvozo.cm_icons

interface IconName {

    val rawId : Int

    /**
     * This is declared as a val, but implementations may override it as a var, as CustomIconName
     * does.
     */
    val shouldBeAdjustForMapButton : Boolean
}
