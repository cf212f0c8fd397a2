package com.zenvozo.carrymap.controls.core.explorer2.item

/**
 * What is known about a map: who made and published it, how to reach them, its coordinate
 * system and further notes.
 */
class Info(val name: String?) {
    var publisher: String? = null
    var author: String? = null
    var company: String? = null
    var email: String? = null
    var url: String? = null
    var coordinateSystem: String? = null
    var additionalInfo: String? = null
    var copyrightText: String? = null
}
