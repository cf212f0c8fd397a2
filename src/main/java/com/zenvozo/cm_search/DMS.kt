package com.zenvozo.cm_search

import kotlin.math.abs

/**
 * Degrees, minutes and seconds as typed in the dms search mode, e.g. 55°7'24.42"N, 37°37'3.10"E
 * (the form the coordinates bar shows) or 55 7 24.42 N 37 37 3.1 E.
 */
object DMS {

    private val component = Regex(
        """([NSEWnsew]?)\s*([+-]?)(\d+(?:[.,]\d+)?)\s*°\s*(?:(\d+(?:[.,]\d+)?)\s*['′]\s*)?(?:(\d+(?:[.,]\d+)?)\s*(?:"|″|''))?\s*([NSEWnsew]?)"""
    )
    private val token = Regex("""[+-]?\d+(?:[.,]\d+)?|[NSEWnsew]""")

    /** One of the two values: unsigned degrees, the sign and the hemisphere letter if typed. */
    private class Part(val degrees: Double, val negative: Boolean, val letter: Char?) {
        val value: Double get() = if (negative || letter == 'S' || letter == 'W') -degrees else degrees
        val isLatitude: Boolean? get() = letter?.let { it == 'N' || it == 'S' }
    }

    class Location(val latitude: Double, val longitude: Double) {
        companion object {
            /** Null when the text is not two DMS values inside the ranges of latitude and longitude. */
            @JvmStatic
            fun create(text: String): Location? {
                val parts = if (text.contains('°')) withSymbols(text) else withSpaces(text)
                if (parts == null || parts.size != 2) return null
                // Letters decide which value is which; without them latitude comes first.
                val (lat, lon) = if (parts[0].isLatitude == false || parts[1].isLatitude == true) {
                    parts[1] to parts[0]
                } else {
                    parts[0] to parts[1]
                }
                if (lat.isLatitude == false || lon.isLatitude == true) return null
                if (abs(lat.value) > 90.0 || abs(lon.value) > 180.0) return null
                return Location(lat.value, lon.value)
            }

            private fun withSymbols(text: String): List<Part>? {
                val matches = component.findAll(text).toList()
                // Nothing but separators may stand between and around the values.
                val rest = component.replace(text, "").replace(Regex("""[\s,;]"""), "")
                if (rest.isNotEmpty()) return null
                // A letter after a value that already has one before it belongs to the next value.
                fun moves(i: Int) = i + 1 < matches.size && matches[i].groupValues[1].isNotEmpty() && matches[i + 1].groupValues[1].isEmpty()
                return matches.mapIndexed { i, m ->
                    val leading = if (i > 0 && moves(i - 1)) matches[i - 1].groupValues[6] else m.groupValues[1]
                    val trailing = if (moves(i)) "" else m.groupValues[6]
                    val letter = (leading + trailing).uppercase()
                    if (letter.length > 1) return null
                    part(m.groupValues[2] == "-", m.groupValues[3], m.groupValues[4], m.groupValues[5], letter.firstOrNull())
                        ?: return null
                }
            }

            private fun withSpaces(text: String): List<Part>? {
                if (text.replace(token, "").replace(Regex("""[\s,;]"""), "").isNotEmpty()) return null
                val result = ArrayList<Part>()
                var numbers = ArrayList<String>()
                var letter: Char? = null
                fun flush(): Boolean {
                    if (numbers.isEmpty()) return letter == null
                    val negative = numbers[0].startsWith("-")
                    val p = part(negative, numbers[0].trimStart('+', '-'), numbers.getOrNull(1) ?: "", numbers.getOrNull(2) ?: "", letter)
                        ?: return false
                    result.add(p)
                    numbers = ArrayList()
                    letter = null
                    return true
                }
                val tokens = token.findAll(text).map { it.value }.toList()
                val numberCount = tokens.count { it[0].isDigit() || it[0] == '-' || it[0] == '+' }
                // Without letters the numbers split evenly into the two values.
                val perValue = if (numberCount % 2 == 0) numberCount / 2 else return null
                if (perValue !in 1..3) return null
                // Letters stand either before every value or after every value.
                val prefix = tokens.isNotEmpty() && tokens[0][0].isLetter()
                for (t in tokens) {
                    if (t[0].isLetter()) {
                        if (prefix && !flush()) return null
                        letter = t.uppercase()[0]
                        if (!prefix && !flush()) return null
                    } else {
                        if (numbers.size == perValue && !flush()) return null
                        numbers.add(t)
                    }
                }
                return if (flush()) result else null
            }

            private fun part(negative: Boolean, degrees: String, minutes: String, seconds: String, letter: Char?): Part? {
                val d = degrees.replace(',', '.').toDoubleOrNull() ?: return null
                val m = if (minutes.isEmpty()) 0.0 else minutes.replace(',', '.').toDoubleOrNull() ?: return null
                val s = if (seconds.isEmpty()) 0.0 else seconds.replace(',', '.').toDoubleOrNull() ?: return null
                if (m >= 60.0 || s >= 60.0) return null
                return Part(d + m / 60.0 + s / 3600.0, negative, letter)
            }
        }
    }
}
