package com.zenvozo.carrymap.gps.badelf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.zenvozo.carrymap.gps.creators.IGPSDevice;

import java.util.Locale;
import java.util.Set;

/** A Bad Elf GPS receiver paired with this device over Bluetooth. */
public class BadElfDevice implements IGPSDevice {
    private final BluetoothDevice bluetoothDevice;

    public BadElfDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    /**
     * The first paired device whose name tells a Bad Elf receiver, or null (no adapter, Bluetooth
     * off, no permission, none paired).
     */
    public static BadElfDevice getBadElfDevice(Context context) {
        try {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter == null || !adapter.isEnabled()) return null;
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded == null) return null;
            for (BluetoothDevice device : bonded) {
                String name = device.getName();
                if (name != null && name.toLowerCase(Locale.ROOT).contains("bad elf")) {
                    return new BadElfDevice(device);
                }
            }
        } catch (SecurityException ignored) {
        }
        return null;
    }
}
