/*
 * Serializable holder of named attribute pairs plus free location text, so it can travel as a
 * broadcast extra and be rendered as newline-separated lines.
 */
package com.zenvozo.cm_location_info.data

import java.io.Serializable
import java.util.ArrayList

data class LocationInfo(
    val attributes: ArrayList<Attribute> = arrayListOf()
): Serializable{

    var locationText: String = ""

    data class Attribute(
        val name: String,
        val value: String
    ): Serializable{
        fun isEmpty(): Boolean {
            return name.isEmpty() && value.isEmpty()
        }
    }

    /**
     * Skips attributes whose name and value are both empty, so [Speed: 5, ("","")] with text "N 1"
     * renders as "Speed: 5\nN 1".
     */
    override fun toString(): String {
        var text = attributes.mapNotNull {
            if (!it.isEmpty()) it.name + ": " + it.value
            else null
        }.joinToString("\n")

        if (locationText.isNotEmpty()) {
            text += "\n" + locationText
        }
        return text
    }
}
