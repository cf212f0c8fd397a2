package com.zenvozo.carrymap.gps.badelf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * One user's connection to a Bad Elf receiver over the shared link ({@link BadElfService}). The
 * observer hears on the main thread that the connection is ready (right after it is made), the
 * link's state changes and each NMEA sentence.
 */
public class BadElfGpsConnection {
    private final BadElfGpsConnectionObserver observer;
    private BadElfService link;

    public BadElfGpsConnection(BadElfGpsConnectionObserver observer, Context context) {
        this.observer = observer;
        new Handler(Looper.getMainLooper()).post(observer::onReady);
    }

    public void setBadElfDevice(BadElfDevice device) {
        if (device == null) return;
        link = BadElfService.of(device);
        link.add(this);
    }

    public BadElfService.State getState() {
        return link == null ? BadElfService.State.IDLE : link.getState();
    }

    /** Opens the link, unless it is already open or opening. */
    public void connect() {
        if (link != null) link.connect();
    }

    void onStateChanged(BadElfService.State state) {
        observer.onStateChanged(state);
    }

    void onDataReceived(byte[] bytes) {
        observer.onDataReceived(bytes);
    }
}
