package com.zenvozo.carrymap.gps.badelf;

/** Told on the main thread about a Bad Elf connection: ready to connect, its state, each NMEA sentence. */
public interface BadElfGpsConnectionObserver {
    void onReady();

    void onStateChanged(BadElfService.State state);

    void onDataReceived(byte[] bytes);
}
