package com.zenvozo.cm_search

/**
 * Two plain numbers as typed in the xy search mode: "x y", "x, y" or "x; y", with a decimal point
 * or, when the values are not separated by a comma, a decimal comma.
 */
object XY {

    class Value(val text: String) {
        val number: Double? = text.replace(',', '.').toDoubleOrNull()
    }

    class Coordinate(val value: Value?)

    /** x and y are null when the text holds fewer values. */
    class Location(val x: Coordinate?, val y: Coordinate?) {
        companion object {
            @JvmStatic
            fun create(text: String): Location {
                val trimmed = text.trim()
                var parts = trimmed.split(Regex("""\s*[;,]\s*|\s+""")).filter { it.isNotEmpty() }
                if (parts.size != 2) {
                    parts = trimmed.split(Regex("""\s*;\s*|\s+""")).filter { it.isNotEmpty() }
                }
                if (parts.size != 2) return Location(null, null)
                return Location(Coordinate(Value(parts[0])), Coordinate(Value(parts[1])))
            }
        }
    }
}
