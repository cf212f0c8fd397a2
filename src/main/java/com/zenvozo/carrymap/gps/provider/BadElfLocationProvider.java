/*
 * Turns raw byte chunks from a BadElfGpsConnection into one reused Location and forwards it to the
 * inherited innerLocationListener. The connection calls back into this object: onReady connects to
 * the device, onStateChanged reconnects on IDLE and remembers the previous state, and
 * onDataReceived parses each chunk into lastLocation. Availability checks follow the connection
 * state, while the enabled and permission checks return true unconditionally. Connection and
 * disconnection are announced as broadcasts posted to the main looper.
 */
package com.zenvozo.carrymap.gps.provider;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.zenvozo.carrymap.gps.FailedResult;
import com.zenvozo.carrymap.gps.FixType;
import com.zenvozo.carrymap.gps.ILocationResult;
import com.zenvozo.carrymap.gps.IRestrictionsResultHandler;
import com.zenvozo.carrymap.gps.LocationResult;
import com.zenvozo.carrymap.gps.Settings;
import com.zenvozo.carrymap.gps.badelf.BadElfDevice;
import com.zenvozo.carrymap.gps.badelf.BadElfGpsConnection;
import com.zenvozo.carrymap.gps.badelf.BadElfGpsConnectionObserver;
import com.zenvozo.carrymap.gps.badelf.BadElfService;
import com.zenvozo.carrymap.gps.badelf.Parser;
import com.zenvozo.carrymap.gps.creators.IGPSDevice;

import java.nio.charset.Charset;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Location provider for the Bad Elf device, built from the NMEA messages
 * sent by the device.
 */
public class BadElfLocationProvider extends DefaultLocationProvider
        implements BadElfGpsConnectionObserver {
    private static final String TAG = BadElfLocationProvider.class.getName();

    /**
     * The suffix is appended directly to the class name with no separator, so receivers must build
     * exactly the same string.
     */
    public static final String ACTION_BAD_ELF_CONNECTED = BadElfLocationProvider.class.getName() +"action_bad_elf_connected";
    public static final String ACTION_BAD_ELF_DISCONNECTED = BadElfLocationProvider.class.getName() +"action_bad_elf_disconnected";

    /**
     * Cast from the IGPSDevice in the constructor, so a device of any other type fails there with
     * a ClassCastException.
     */
    private BadElfDevice device;
    private BadElfGpsConnection badElfGpsConnection;
    /**
     * The previous connection state seen by onStateChanged, null until the first callback; it is
     * used to detect a drop from CONNECTED back to CONNECTING.
     */
    private BadElfService.State state;

    public BadElfLocationProvider(Context applicationContext, IGPSDevice device) {
        this(applicationContext, new Settings(), device);
    }

    public BadElfLocationProvider(Context applicationContext, Settings settings, IGPSDevice device) {
        super(applicationContext, settings);
        this.device = (BadElfDevice) device;
        // Starts at latitude and longitude zero, which isReady and onDataReceived treat as "no
        // position yet".
        this.lastLocation = new Location("badElfLocationProvider");

        // This object is passed in as the observer, so the connection drives onReady,
        // onStateChanged and onDataReceived.
        badElfGpsConnection = new BadElfGpsConnection(this, applicationContext);
        needsCheckMinTime = false;
        setSettings(settings);
    }

    private boolean isConnectedState(){
        return badElfGpsConnection.getState() == BadElfService.State.CONNECTED;
    }

    @Override
    public boolean isFusedAvailable() {
        return isConnectedState();
    }

    @Override
    public boolean isPassiveAvailable() {
        return isConnectedState();
    }

    @Override
    public boolean isNetworkAvailable() {
        return isConnectedState();
    }

    @Override
    public boolean isGpsAvailable() {
        return isConnectedState();
    }

    @Override
    public Location getLocation(){
        // Recreates an empty location if the field was cleared, so this never returns null, while
        // getLastKnownLocation returns the field as it is.
        if(this.lastLocation == null){
            this.lastLocation = new Location("badElfLocationProvider");
        }
        return this.lastLocation;
    }

    @Override
    public boolean isEnableProviders() {
        return true;
    }

    @Override
    public Location getLastKnownLocation() {
        return this.lastLocation;
    }

    @Override
    public void getLastKnownLocation(Function1<? super ILocationResult, Unit> callback) {
        if(this.lastLocation == null){
            callback.invoke(new FailedResult(FixType.LAST_KNOWN, FailedResult.Reason.Other));
        }else{
            callback.invoke(new LocationResult(this.lastLocation, FixType.LAST_KNOWN));
        }
    }

    @Override
    public void startGpsService() {

    }

    @Override
    public void requestLocation(){
        // Requests are ignored while not tracking; otherwise the cached location is pushed again
        // without asking the device.
        if(!this.isTracked){
            return;
        }
        this.innerLocationListener.onLocationChanged(this.getLocation());
    }

    @Override
    public void onReady() {
        // The device must be given to the connection before connect is called.
        this.badElfGpsConnection.setBadElfDevice(this.device);
        this.badElfGpsConnection.connect();
    }

    @Override
    public void onStateChanged(BadElfService.State state) {
        // IDLE triggers an immediate reconnect, so the provider retries whenever the service goes
        // idle.
        if(state.equals(BadElfService.State.IDLE)){
            this.badElfGpsConnection.connect();
        }else if(state.equals(BadElfService.State.DISCONNECTING)){
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                }
            });
        }else if(BadElfService.State.CONNECTED.equals(this.state)
                && state.equals(BadElfService.State.CONNECTING)){
            // A CONNECTED to CONNECTING transition is treated as a lost link and broadcast from
            // the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ACTION_BAD_ELF_DISCONNECTED);
                    context.sendBroadcast(intent);
                }
            });
        }
        // Must stay last, because the branches above compare against the previous state.
        this.state = state;
    }

    @Override
    public void onDataReceived(byte[] bytes) {
        // A new Parser per chunk starts with an all-zero GPSPosition, so fields the sentence does
        // not carry read as 0 and are skipped below.
        Parser parser = new Parser();
        // ISO-8859-1 maps each byte to one char, so decoding cannot fail; a chunk not starting
        // with '$' yields an all-zero position and changes nothing.
        String line = new String(bytes, Charset.forName("ISO-8859-1"));
        Parser.GPSPosition position = parser.parse(line);

        // Zero means "not present", so a real longitude or latitude of exactly 0 is never stored.
        if(position.lon != 0){
            this.lastLocation.setLongitude(position.lon);
        }
        if(position.lat != 0){
            // First valid latitude means the device has started delivering positions
            if(this.lastLocation.getLatitude() == 0){
                // The old latitude is read before setLatitude overwrites it, so this fires once:
                // stored 0 and parsed 52.1 broadcasts, but a later 52.2 does not.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(ACTION_BAD_ELF_CONNECTED);
                        context.sendBroadcast(intent);
                    }
                });
            }
            this.lastLocation.setLatitude(position.lat);
            // Listeners are notified only when a latitude arrives, and they receive the same
            // mutable Location object each time.
            this.innerLocationListener.onLocationChanged(this.lastLocation);
        }
    }



    @Override
    public Integer getPriority() {
        return 0;
    }

    @Override
    public boolean isReady() {
        boolean result = false;
        try{
            // Ready requires both a CONNECTED link and a nonzero latitude; any exception, such as
            // a null state, counts as not ready.
            result = this.badElfGpsConnection.getState().equals(BadElfService.State.CONNECTED)
                    && this.lastLocation.getLatitude() != 0;
        }catch (Exception e){
            result = false;
        }
        return result;
    }

    @Override
    public boolean isGPSEnabled() {
        return true;
    }

    @Override
    public boolean isNetworkEnabled() {
        return true;
    }

    @Override
    public boolean isFusedEnabled() {
        return true;
    }

    @Override
    public boolean isPassiveEnabled() {
        return true;
    }

    @Override
    public boolean getPermissionsGranted(boolean checkPermissions) {
        // Always reports permissions as granted, whatever checkPermissions requests.
        return true;
    }

    @Override
    public IRestrictionsResultHandler getRestrictionsResultHandler() {
        return null;
    }
}
