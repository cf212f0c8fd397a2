package com.zenvozo.audio.entity

enum class AudioState {
    /** Nothing recorded yet. */
    EMPTY,
    RECORDING,
    /** A record is ready to play. */
    READY,
    PLAYING,
    PAUSED
}
