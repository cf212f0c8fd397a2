/*
 * Each receiver address has one link, kept in a static map. Connections join by weak reference.
 * connect starts a worker thread that opens the RFCOMM socket, reads lines and posts each line and
 * each state change to the main thread. After a drop the worker waits and tries again. When no
 * live connection is left it removes the link from the map and ends in IDLE.
 */
package com.zenvozo.carrymap.gps.badelf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one serial link (Bluetooth RFCOMM, serial port profile) to a Bad Elf receiver, shared by every
 * connection to it: it reads the receiver's NMEA sentences line by line and hands each to the
 * connections, and reconnects when the link drops. It ends when no connection uses it any more.
 */
public final class BadElfService {

    public enum State {
        IDLE,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final long RETRY_DELAY_MS = 3000;
    /**
     * Keyed by Bluetooth address, so two device wrappers for the same receiver share one link.
     * Guarded by the class lock: of is static synchronized, and run removes entries under
     * BadElfService.class.
     */
    private static final Map<String, BadElfService> links = new HashMap<>();

    private final BadElfDevice device;
    /**
     * Weak references let a connection its owner dropped stop keeping the link alive. The
     * copy-on-write list lets the worker prune entries while the main thread iterates.
     */
    private final List<WeakReference<BadElfGpsConnection>> connections = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Written on the worker thread and read from others through getState.
     */
    private volatile State state = State.IDLE;
    private BluetoothSocket socket;

    private BadElfService(BadElfDevice device) {
        this.device = device;
    }

    static synchronized BadElfService of(BadElfDevice device) {
        String address = device.getBluetoothDevice().getAddress();
        BadElfService link = links.get(address);
        if (link == null) {
            link = new BadElfService(device);
            links.put(address, link);
        }
        return link;
    }

    State getState() {
        return state;
    }

    void add(BadElfGpsConnection connection) {
        connections.add(new WeakReference<>(connection));
    }

    synchronized void connect() {
        // A no-op unless IDLE. Synchronized on the instance, so two callers cannot both start a
        // worker.
        if (state != State.IDLE) return;
        setState(State.CONNECTING);
        new Thread(this::run, "BadElfService").start();
    }

    private boolean isUsed() {
        for (WeakReference<BadElfGpsConnection> reference : connections) {
            // Drops cleared references as it goes; the link counts as used while any live
            // connection remains.
            if (reference.get() == null) connections.remove(reference);
        }
        return !connections.isEmpty();
    }

    private void run() {
        while (isUsed()) {
            boolean wasConnected = false;
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // A running device discovery slows a connection, so it is stopped first.
                if (adapter != null) adapter.cancelDiscovery();
                socket = device.getBluetoothDevice().createRfcommSocketToServiceRecord(SERIAL_PORT);
                // Blocks until connected or throws IOException, which leads to the retry path.
                socket.connect();
                wasConnected = true;
                setState(State.CONNECTED);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String line;
                // Ends when the receiver closes the stream, or after the next line once the last
                // connection is gone.
                while ((line = reader.readLine()) != null && isUsed()) {
                    if (!line.isEmpty()) deliver(line.getBytes(StandardCharsets.ISO_8859_1));
                }
            } catch (IOException | SecurityException ignored) {
            }
            // Runs on every path out of the try: end of stream, failed connect, or read error.
            close();
            if (!isUsed()) break;
            // A dropped link shows CONNECTING while it waits to reconnect.
            if (wasConnected) setState(State.CONNECTING);
            try {
                Thread.sleep(RETRY_DELAY_MS);
            } catch (InterruptedException e) {
                // An interrupt stops retrying and falls through to teardown.
                break;
            }
            // A link that never came up gives up here; its connections start it again from IDLE.
            if (!wasConnected) {
                // This return skips the teardown below, so the link stays in the map and connect
                // starts it again from IDLE. This also happens when a reconnect after a drop
                // fails.
                setState(State.IDLE);
                return;
            }
        }
        synchronized (BadElfService.class) {
            // Once removed, the next call to of builds a fresh link for this address.
            links.remove(device.getBluetoothDevice().getAddress());
        }
        // Both states are posted, so observers see DISCONNECTING and then IDLE, in that order.
        setState(State.DISCONNECTING);
        setState(State.IDLE);
    }

    private void close() {
        BluetoothSocket s = socket;
        // The field is cleared before closing, so it is never left pointing at a closed socket.
        socket = null;
        if (s == null) return;
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private void setState(State newState) {
        state = newState;
        // The state field changes at once, but connections hear of it later on the main thread, in
        // posting order.
        main.post(() -> {
            for (WeakReference<BadElfGpsConnection> reference : connections) {
                BadElfGpsConnection connection = reference.get();
                if (connection != null) connection.onStateChanged(newState);
            }
        });
    }

    private void deliver(byte[] sentence) {
        // Every connection receives the same byte array.
        main.post(() -> {
            for (WeakReference<BadElfGpsConnection> reference : connections) {
                BadElfGpsConnection connection = reference.get();
                if (connection != null) connection.onDataReceived(sentence);
            }
        });
    }
}
