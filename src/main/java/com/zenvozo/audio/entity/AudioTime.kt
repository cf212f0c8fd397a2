package com.zenvozo.audio.entity

import java.util.Locale

/**
 * A duration shown as minutes and seconds, e.g. "01:05".
 */
class AudioTime(val milliseconds: Long) {
    override fun toString(): String {
        val seconds = milliseconds.coerceAtLeast(0) / 1000
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }
}
