/*
 * Wraps the Android LocationManager providers (passive, network, GPS) and the Play services fused
 * client behind ILocationProvider, and picks which of them to use from the mode in Settings.
 * startTrack registers the sources for that mode. Framework updates, fused callbacks and manual
 * queries all go into innerLocationListener, which drops them unless tracking is on and otherwise
 * hands them to sendLocationChanged to notify the LocationObservable. In fused mode a
 * location-settings check runs first. Its failure leads to the static tryStartResolution and
 * handleOnActivityResult pair, which the host Activity must call. Otherwise it leads to a retry at
 * balanced accuracy, or to a switch to the best enabled framework provider. The flags isTracked,
 * isNeedTrack and isRestartTrack, together with setSettings, decide whether a start is a first
 * start, a pending retry or a re-registration.
 */
package com.zenvozo.carrymap.gps.provider;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zenvozo.carrymap.gps.FailedResult;
import com.zenvozo.carrymap.gps.FixType;
import com.zenvozo.carrymap.gps.ILocationResult;
import com.zenvozo.carrymap.gps.IRestrictionsResultHandler;
import com.zenvozo.carrymap.gps.LocationObservable;
import com.zenvozo.carrymap.gps.LocationResult;
import com.zenvozo.carrymap.gps.R;
import com.zenvozo.carrymap.gps.Settings;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class DefaultLocationProvider implements ILocationProvider {
  public static final String FUSED_PROVIDER = "fused";
  /**
   * Request codes for startResolutionForResult and startActivityForResult. handleOnActivityResult
   * dispatches on them, so the host Activity must forward its onActivityResult calls for these
   * codes.
   */
  public static final int REQUEST_CHECK_SETTINGS = 1;
  public static final int GO_SETTINGS = 2;
  /**
   * Name of the private SharedPreferences file that holds the "don't ask again" flag for the
   * pre-Android-P settings prompt.
   */
  public static final String GPSSharedPrefKey = "gps_pref_key";
  private static final String GoSettingsNoMoreKey = "gps_go_settings_no_more_pref_key";
  private static final int priority = 1;
  /**
   * Static, so every instance shares it. The dismiss listener clears it, which lets
   * tryStartResolution show at most one prompt at a time.
   */
  private static MaterialDialog dialog;
  private final LocationObservable observable = new LocationObservable();
  /**
   * Set by the first successful startTrack and cleared by stopTrack. innerLocationListener and
   * requestLocation drop all work while it is false.
   */
  boolean isTracked;
  /**
   * When true, isBetterLocation rejects any fix whose time is within minTimeForUpdate of the
   * current best, whichever of the two is newer.
   */
  boolean needsCheckMinTime = true;

  /** 最近一次的位置信息 */
  Location lastLocation;

  /** 位置信息位置服务回调 */
  LocationListener innerLocationListener = new LocationListener() {
    // Framework updates, the fused callback, requestLocation and startTrack all call this. A null
    // location is reported as a lost fix, not as a change.
    @Override public void onLocationChanged(Location location) {
      if (isTracked() == false) {
        return;
      }
      if (location != null) {
        sendLocationChanged(location);
      } else {
        sendLocationLost();
      }
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    // Enabling or disabling a provider triggers a fresh query. requestLocation ignores it unless
    // tracking is on.
    @Override public void onProviderEnabled(String provider) {
      requestLocation();
    }

    @Override public void onProviderDisabled(String provider) {
      requestLocation();
    }
  };

  /** 位置服务回调 */
  private LocationCallback locationCallback;

  private LocationManager locationManager;

  private FusedLocationProviderClient fusedLocationClient;

  private Settings settings;

  /**
   * Set when startTrack finds no permitted provider. restartTrack then retries startTrack, which
   * sets it again if permission is still missing.
   */
  private boolean isNeedTrack;
  /**
   * Chooses the priority in createLocationRequest. It drops to balanced after a resolvable
   * settings failure or a cancelled resolution, and returns to high after the settings screen.
   */
  private boolean isUseHighAccuracy = true;
  /**
   * Tells startTrack to register again while already tracking, and to skip the first-start
   * last-known notification.
   */
  private boolean isRestartTrack;

  Context context;

  /**
   * setSettings runs last because it may call restartTrack, which needs locationManager and
   * fusedLocationClient. On a fresh instance both flags are false, so no restart happens here.
   */
  public DefaultLocationProvider(Context context, Settings settings) {
    locationManager =
        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

    this.context = context;
    this.setSettings(settings);
  }

  public DefaultLocationProvider(Context context) {
    this(context, new Settings());
  }

  /**
   * If a start is pending, it clears the flag and tries startTrack again. If tracking is on, it
   * removes both the framework and fused registrations first, so updates under the old settings
   * stop, and then registers again in the current mode.
   */
  private void restartTrack() {
    if (isNeedTrack) {
      isNeedTrack = false;
      startTrack();
    } else if (isTracked) {
      locationManager.removeUpdates(innerLocationListener);
      if (locationCallback != null) {
        fusedLocationClient.removeLocationUpdates(locationCallback);
      }
      isRestartTrack = true;
      startTrack();
    }
  }

  /**
   * Returns true when a resolution UI was launched or is already showing, so the caller waits for
   * handleOnActivityResult. On API 28 and up the system dialog is used. Below that a custom prompt
   * offers the location settings screen. A null activity, a non-resolvable exception or a stored
   * opt-out gives false. The opt-out and a thrown exception first fall back through
   * onGpsServiceCancelled.
   */
  public static boolean tryStartResolution(Exception ex, Activity activity,
      ILocationProvider provider) {
    if (ex instanceof ResolvableApiException) {
      try {
        ResolvableApiException e = (ResolvableApiException) ex;
        if (null != activity) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            e.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
          } else {
            SharedPreferences sp = activity.getSharedPreferences(GPSSharedPrefKey,
                Context.MODE_PRIVATE);
            boolean isNoMore = sp.getBoolean(GoSettingsNoMoreKey, false);
            if (isNoMore) {
              if (provider instanceof DefaultLocationProvider) {
                DefaultLocationProvider p = (DefaultLocationProvider) provider;
                p.onGpsServiceCancelled();
              }
              return false;
            }
            // A prompt is already on screen, so report success instead of stacking a second one.
            if (null != dialog && dialog.isShowing()) {
              return true;
            }
            // The negative button has no callback, so declining only dismisses the dialog and no
            // fallback runs. The positive button opens the settings screen under GO_SETTINGS.
            dialog = new MaterialDialog.Builder(activity).content(R.string.gps_go_settings_title)
                .negativeText(R.string.gps_go_settings_cancel)
                .canceledOnTouchOutside(false)
                .positiveText(R.string.gps_go_settings_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                  @Override public void onClick(
                      @NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    activity.startActivityForResult(i, GO_SETTINGS);
                  }
                })
                .checkBoxPromptRes(R.string.gps_go_settings_no_more, false,
                    (buttonView, isChecked) -> {
                      SharedPreferences sp1 = activity.getSharedPreferences(GPSSharedPrefKey,
                          Context.MODE_PRIVATE);
                      // The checkbox state is saved at once on every toggle, not only on a button
                      // press. Once it is saved as true, later calls below P skip the prompt.
                      sp1.edit().putBoolean(GoSettingsNoMoreKey, isChecked).apply();
                    })
                .dismissListener(dialogInterface -> dialog = null)
                .show();
          }
          return true;
        }
      } catch (Exception e) {
        if (provider instanceof DefaultLocationProvider) {
          DefaultLocationProvider p = (DefaultLocationProvider) provider;
          p.onGpsServiceCancelled();
        }
      }
    }

    return false;
  }

  /**
   * The host Activity must call this from onActivityResult. Providers of any other class are
   * ignored.
   */
  public static void handleOnActivityResult(int requestCode, int resultCode,
      ILocationProvider provider) {
    if (!(provider instanceof DefaultLocationProvider)) {
      return;
    }
    DefaultLocationProvider p = (DefaultLocationProvider) provider;
    switch (requestCode) {
      case DefaultLocationProvider.REQUEST_CHECK_SETTINGS:
        switch (resultCode) {
          case Activity.RESULT_OK:
          // Activity.RESULT_OK is -1, so the literal 1 is a separate result code that is handled
          // the same way as success.
          case 1:
            p.startGpsService();
            break;
          case Activity.RESULT_CANCELED:
            p.onGpsServiceCancelled();
            break;
        }
        break;
      // The result code is not examined. Returning from the settings screen always retries the
      // fused check at high accuracy.
      case DefaultLocationProvider.GO_SETTINGS:
        p.onSettingsActivityResult();
        break;
    }
  }

  /**
   * 请求被动定位
   */
  private void startPassiveProvider(long minTime, int minDistance) {
    // Passive updates are only requested with fine permission (see isPassiveAvailable).
    if (isPassiveAvailable()) {
      locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minTime,
          minDistance, innerLocationListener);
    }
  }

  /**
   * 请求无线定位
   */
  private void startNetworkProvider(long minTime, int minDistance) {
    // Also requires the device to have a network provider at all. getProvider returns null when it
    // is absent.
    if (isNetworkAvailable() && locationManager.getProvider(
        LocationManager.NETWORK_PROVIDER) != null) {
      locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime,
          minDistance, innerLocationListener);
    }
  }

  /**
   * 请求GPS定位
   */
  private void startGPSProvider(long minTime, int minDistance) {
    if (isGpsAvailable()) {
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime,
          minDistance, innerLocationListener);
    }
  }

  /**
   * The settings check is asynchronous. Success registers fused updates through startGpsService.
   * On a resolvable failure with a callback, the exception goes to the caller to resolve. Without
   * a callback, it retries once at balanced accuracy; clearing isUseHighAccuracy stops that from
   * repeating. Any other failure switches to the best enabled framework provider.
   */
  private void startFusedProvider(PermissionCallback callback) {
    if (isFusedAvailable()) {
      LocationRequest locationRequest = createLocationRequest();

      LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
      builder.addLocationRequest(locationRequest);
      LocationSettingsRequest locationSettingsRequest = builder.build();

      SettingsClient settingsClient = LocationServices.getSettingsClient(context);
      Task<LocationSettingsResponse> task =
          settingsClient.checkLocationSettings(locationSettingsRequest);
      task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
        @Override public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
          startGpsService();
        }
      });
      task.addOnFailureListener(new OnFailureListener() {
        @Override public void onFailure(@NonNull Exception e) {
          if (callback != null && e instanceof ResolvableApiException) {
            callback.onFailedLoaded(e);
          } else if (callback == null
              && e instanceof ResolvableApiException
              && isUseHighAccuracy) {
            isUseHighAccuracy = false;
            startFusedProvider(null);
          } else {
            // An empty Criteria with enabledOnly true returns some enabled provider, or null when
            // none is enabled, in which case nothing is started.
            String provider = locationManager.getBestProvider(new Criteria(), true);
            if (provider == null) {
              return;
            }
            // setSettings clones the changed settings and, if tracking, restarts in the new mode.
            // Any other provider name leaves the mode unchanged.
            switch (provider) {
              case LocationManager.GPS_PROVIDER:
                settings.setMode(Settings.Mode.GPS);
                setSettings(settings);
                break;
              case LocationManager.NETWORK_PROVIDER:
                settings.setMode(Settings.Mode.NETWORK);
                setSettings(settings);
                break;
              case LocationManager.PASSIVE_PROVIDER:
                settings.setMode(Settings.Mode.PASSIVE);
                setSettings(settings);
                break;
            }
          }
        }
      });
    }
  }

  /**
   * The interval comes from minTimeForUpdate in milliseconds. Only the priority depends on
   * isUseHighAccuracy.
   */
  private LocationRequest createLocationRequest() {
    LocationRequest mLocationRequest = LocationRequest.create();
    mLocationRequest.setInterval(settings.getMinTimeForUpdate());

    if (isUseHighAccuracy) {
      mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    } else {
      mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    return mLocationRequest;
  }

  /**
   * Exceptions from the observable are swallowed here and in removeListener, so a failed register
   * or unregister goes unreported.
   */
  @Override public void addListener(com.zenvozo.carrymap.gps.LocationListener listener) {
    try {
      observable.registerObserver(listener);
    } catch (Exception ignored) {
    }
  }

  @Override public void removeListener(com.zenvozo.carrymap.gps.LocationListener listener) {
    try {
      observable.unregisterObserver(listener);
    } catch (Exception ignored) {
    }
  }

  /**
   * Lists only the providers that are enabled for the current mode. In FUSED mode the list holds
   * only the marker name, which getLocation(list) skips, so this returns null. requestLocation
   * then falls back to the fused last location.
   */
  public Location getLocation() {
    List<String> providers = new ArrayList<>();
    switch (settings.getMode()) {
      case GPS:
        if (isGPSEnabled()) {
          providers.add(LocationManager.GPS_PROVIDER);
        }
        break;
      case NETWORK:
        if (isNetworkEnabled()) {
          providers.add(LocationManager.NETWORK_PROVIDER);
        }
        break;
      case PASSIVE:
        if (isPassiveEnabled()) {
          providers.add(LocationManager.PASSIVE_PROVIDER);
        }
        break;
      case NETWORK_GPS:
        if (isNetworkEnabled()) {
          providers.add(LocationManager.NETWORK_PROVIDER);
        }
        if (isGPSEnabled()) {
          providers.add(LocationManager.GPS_PROVIDER);
        }
        break;
      case FUSED:
        if (isFusedEnabled()) {
          providers.add(FUSED_PROVIDER);
        }
        break;
      default:
        throw new IllegalArgumentException("Unknown type location provider mode.");
    }

    return this.getLocation(providers);
  }

  /**
   * Queries every provider the device has, enabled or not. A failure from one provider is caught
   * per provider in getLocation(list).
   */
  public Location getLastKnownLocation() {
    return this.getLocation(locationManager.getAllProviders());
  }

  /**
   * Synchronous and framework-only. Returns null rather than a failed result when no provider has
   * a fix.
   */
  @Override public LocationResult getResult() {
    Location loc = this.getLocation(locationManager.getAllProviders());
    if (loc != null) {
      return new LocationResult(loc, FixType.LAST_KNOWN);
    }
    return null;
  }

  /**
   * Prefers the fused last location whenever fine or coarse permission is held. In that case
   * completion runs later from the task listener. Otherwise it answers synchronously from the
   * framework providers.
   */
  @Override public void getLastKnownLocation(
      @NotNull Function1<? super ILocationResult, Unit> completion) {

    if (getFusedLastLocation(completion)) {
      return;
    }

    Location loc = this.getLastKnownLocation();
    if (loc != null) {
      completion.invoke(
          new LocationResult(loc, FixType.LAST_KNOWN));
    } else {
      completion.invoke(
          new FailedResult(FixType.LAST_KNOWN, FailedResult.Reason.Other));
    }
  }

  /**
   * Returns true once the asynchronous request has started, and completion is then invoked from
   * the success or failure listener. Returns false without permission, so the caller must fall
   * back itself.
   */
  private boolean getFusedLastLocation(
      @NotNull Function1<? super ILocationResult, Unit> completion) {

    if (ActivityCompat.checkSelfPermission(context,
        Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
        || ActivityCompat.checkSelfPermission(context,
        Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED) {
      fusedLocationClient.getLastLocation()
          .addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override public void onSuccess(Location location) {
              if (location != null) {
                completion.invoke(
                    new LocationResult(location, FixType.LAST_KNOWN));
              } else {
                completion.invoke(
                    new FailedResult(FixType.LAST_KNOWN,
                        FailedResult.Reason.Other));
              }
            }
          })
          .addOnFailureListener(new OnFailureListener() {
            @Override public void onFailure(@NonNull Exception e) {
              FailedResult result = new FailedResult(FixType.LAST_KNOWN,
                  FailedResult.Reason.Other);
              result.setE(e);
              completion.invoke(result);
            }
          });


      return true;
    } else {
      return false;
    }
  }

  /**
   * Keeps the best fix according to isBetterLocation. The fused marker and providers that throw
   * are skipped. An empty list gives null.
   */
  private Location getLocation(List<String> locationProviders) {
    Location result = null;
    for (String provider : locationProviders) {
      Location location = null;
      try {
        if (!FUSED_PROVIDER.equals(provider)) {
          location = locationManager.getLastKnownLocation(provider);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      if (location != null && isBetterLocation(location, result)) {
        result = location;
      }
    }

    return result;
  }

  /**
   * Example with minTimeForUpdate 1000 ms, timeAgingLocation 120000 ms and accurateInvalidLocation
   * 200: a fix 500 ms apart is rejected outright. A fix 5 s newer with accuracy 30 m against 20 m
   * has accuracyDelta 10, so it is less accurate but not significantly so. It wins only if both
   * fixes share a provider.
   */
  public boolean isBetterLocation(Location location, Location bestLocation) {
    if (bestLocation == null) {
      return true;
    }

    long timeDelta = location.getTime() - bestLocation.getTime();
    long recencyLimit = settings.getTimeAgingLocation();
    long timeForUpdate = settings.getMinTimeForUpdate();

    // This runs before the recency checks, so two fixes close in time never replace each other. In
    // getLocation(list) the provider listed first then wins.
    if (needsCheckMinTime && Math.abs(timeDelta) < timeForUpdate) {
      return false;
    }
    boolean isSignificantlyNewer = timeDelta > recencyLimit;
    boolean isSignificantlyOlder = timeDelta < -recencyLimit;
    boolean isNewer = timeDelta > 0;

    if (isSignificantlyNewer) {
      return true;
    } else if (isSignificantlyOlder) {
      return false;
    }

    // The cast truncates toward zero, so 20.4 m against 20.0 m gives 0. Neither fix counts as more
    // or less accurate, and the newer one wins.
    int accuracyDelta = (int) (location.getAccuracy() - bestLocation.getAccuracy());
    boolean isLessAccurate = accuracyDelta > 0;
    boolean isMoreAccurate = accuracyDelta < 0;
    boolean isSignificantlyLessAccurate = accuracyDelta > settings.getAccurateInvalidLocation();

    if (isMoreAccurate) {
      return true;
    } else if (isNewer && !isLessAccurate) {
      return true;
    } else if (isNewer
        && !isSignificantlyLessAccurate
        && isSameProvider(location.getProvider(), bestLocation.getProvider())) {
      return true;
    }
    return false;
  }

  /**
   * Null-safe equality: two null providers count as the same.
   */
  public boolean isSameProvider(String provider1, String provider2) {
    if (provider1 == null) {
      return provider2 == null;
    } else {
      return provider1.equals(provider2);
    }
  }

  /**
   * While tracking, it tries the mode-based framework fix first, then the asynchronous fused last
   * location. Either result goes through innerLocationListener, and a missing one is reported as
   * lost. Without permission the fused call returns false and nothing is reported.
   */
  @Override public void requestLocation() {
    if (!isTracked) {
      return;
    }

    Location location = getLocation();
    if (location == null) {
      getFusedLastLocation(new Function1<ILocationResult, Unit>() {
        @Override public Unit invoke(ILocationResult r) {
          if (r instanceof LocationResult) {
            LocationResult lr = (LocationResult) r;
            innerLocationListener.onLocationChanged(lr.getLocation());
          } else {
            innerLocationListener.onLocationChanged((Location) null);
          }
          return null;
        }
      });
    } else {
      innerLocationListener.onLocationChanged(location);
    }
  }

  /**
   * Returns a clone, so edits by the caller only take effect through setSettings.
   */
  public Settings getSettings() {
    return settings.clone();
  }

  /**
   * The new settings must be stored before restartTrack, because startTrack reads the mode and
   * update limits from them. Observers hear of the change even when no restart follows.
   */
  public void setSettings(Settings settings) {
    this.settings = settings.clone();
    observable.notifyChangeSettings();
    if (isTracked || isNeedTrack) {
      restartTrack();
    }
  }

  /**
   * Does nothing without fine or coarse permission. Each call removes the previous registration
   * before replacing locationCallback, so stopTrack or restartTrack can remove the latest one.
   */
  public void startGpsService() {
    if (ActivityCompat.checkSelfPermission(context,
        Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED
        && ActivityCompat.checkSelfPermission(context,
        Manifest.permission.ACCESS_COARSE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    LocationRequest request = createLocationRequest();
    if (locationCallback != null) {
      fusedLocationClient.removeLocationUpdates(locationCallback);
    }
    locationCallback = new LocationCallback() {
      @Override public void onLocationResult(
          com.google.android.gms.location.LocationResult locationResult) {
        super.onLocationResult(locationResult);
        // Each location in the batch is passed on in order, and each goes through the same
        // tracking and comparison path as framework updates.
        if (locationResult == null) {
          return;
        }
        List<Location> locations = locationResult.getLocations();
        for (Location location : locations) {
          innerLocationListener.onLocationChanged(location);
        }
      }
    };

    // Callbacks are delivered on the calling thread's Looper.
    fusedLocationClient.requestLocationUpdates(request, locationCallback, Looper.myLooper());
  }

  /**
   * After a declined or failed resolution, it checks again at balanced accuracy with no callback.
   * A second resolvable failure therefore falls through to a framework provider.
   */
  private void onGpsServiceCancelled() {
    this.isUseHighAccuracy = false;
    startFusedProvider(null);
  }

  /**
   * After the settings screen it retries at high accuracy, in case the user changed location
   * settings there.
   */
  private void onSettingsActivityResult() {
    this.isUseHighAccuracy = true;
    startFusedProvider(null);
  }

  @Override public boolean startTrack() {
    return startTrack(null);
  }

  /**
   * Returns false and marks a pending start when the mode has no permitted provider. Returns true
   * without change when already tracking, unless this is a restart. A restart re-registers and
   * returns before the first-start notification.
   */
  @Override public boolean startTrack(PermissionCallback callback) {
    if (!isAvailableProviders()) {
      isNeedTrack = true;
      return false;
    }
    if (isTracked && !isRestartTrack) {
      return true;
    }
    long timeForUpdate = settings.getMinTimeForUpdate();
    int distanceForUpdate = settings.getMinDistanceForUpdate();
    switch (settings.getMode()) {
      case PASSIVE:
        startPassiveProvider(timeForUpdate, distanceForUpdate);
        break;
      case NETWORK:
        startNetworkProvider(timeForUpdate, distanceForUpdate);
        break;
      case GPS:
        startGPSProvider(timeForUpdate, distanceForUpdate);
        break;
      case NETWORK_GPS:
        startNetworkProvider(timeForUpdate, distanceForUpdate);
        startGPSProvider(timeForUpdate, distanceForUpdate);
        break;
      case FUSED:
        startFusedProvider(callback);
        break;
      default:
        throw new IllegalArgumentException("Unknown type location provider mode.");
    }
    if (isRestartTrack) {
      isRestartTrack = false;
      return true;
    }
    // Must be set before the last-known lookup, because innerLocationListener drops fixes while
    // isTracked is false. A failed lookup sends no start notification.
    isTracked = true;
    getLastKnownLocation(new Function1<ILocationResult, Unit>() {
      @Override public Unit invoke(ILocationResult r) {
        if (r instanceof LocationResult) {
          LocationResult lr = (LocationResult) r;
          Location loc = lr.getLocation();
          observable.notifyStartTrack(isEnableProviders(), lr);
          innerLocationListener.onLocationChanged(loc);
        }

        return null;
      }
    });
    return true;
  }

  /**
   * Without permission for the mode, it only clears the pending flag and returns false. Otherwise
   * it removes both registrations. isTracked is cleared before sendLocationLost, so observers
   * receive false.
   */
  @Override public boolean stopTrack() {
    if (!isAvailableProviders()) {
      isNeedTrack = false;
      return false;
    }
    if (!isTracked) {
      return false;
    }

    locationManager.removeUpdates(innerLocationListener);

    if (locationCallback != null) {
      fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    isTracked = false;

    sendLocationLost();

    observable.notifyStopTrack();

    return true;
  }

  /**
   * Clearing lastLocation makes the next fix report a provider change and use FixType.NEWEST.
   */
  private void sendLocationLost() {
    observable.notifyLocationLost(isTracked, isEnableProviders());
    lastLocation = null;
  }

  /**
   * Checks that providers are switched on, not just permitted. NETWORK_GPS is enabled if either
   * part is.
   */
  @Override public boolean isEnableProviders() {
    switch (settings.getMode()) {
      case PASSIVE:
        return isPassiveEnabled();
      case NETWORK:
        return isNetworkEnabled();
      case GPS:
        return isGPSEnabled();
      case NETWORK_GPS:
        return isNetworkEnabled() || isGPSEnabled();
      case FUSED:
        return isFusedEnabled();
      default:
        throw new IllegalArgumentException("Unknown type location provider mode.");
    }
  }

  @Override public boolean getPermissionsGranted(boolean onlyFineLocation) {
    boolean granted_fine_location =
        context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    boolean granted_coarse_location =
        context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;

    return granted_fine_location || granted_coarse_location;
  }

  @Override public boolean isGPSEnabled() {
    return isGpsAvailable() && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

  public boolean isFusedEnabled() {
    return isFusedAvailable();
  }

  /**
   * Depends on permissions only, unlike isEnableProviders. FUSED uses the same check as network.
   */
  @Override public boolean isAvailableProviders() {
    switch (settings.getMode()) {
      case PASSIVE:
        return isPassiveAvailable();
      case NETWORK:
        return isNetworkAvailable();
      case GPS:
        return isGpsAvailable();
      case NETWORK_GPS:
        return isNetworkAvailable() || isGpsAvailable();
      case FUSED:
        return isFusedEnabled();
      default:
        throw new IllegalArgumentException("Unknown type location provider mode.");
    }
  }

  /**
   * A fixed priority of 1 for every instance.
   */
  @Override public Integer getPriority() {
    return priority;
  }

  @Override public boolean isTracked() {
    return isTracked;
  }

  public boolean isPassiveEnabled() {
    return isPassiveAvailable() && locationManager.isProviderEnabled(
        LocationManager.PASSIVE_PROVIDER);
  }

  public boolean isNetworkEnabled() {
    return isNetworkAvailable() && locationManager.isProviderEnabled(
        LocationManager.NETWORK_PROVIDER);
  }

  /**
   * Passive and GPS require fine permission. Network, and therefore fused, accepts fine or coarse.
   */
  public boolean isPassiveAvailable() {
    return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  public boolean isNetworkAvailable() {
    return (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED) || (
        context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED);
  }

  public boolean isFusedAvailable() {
    return isNetworkAvailable();
  }

  public boolean isGpsAvailable() {
    return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * While tracking, every fix is forwarded without comparison. Otherwise a fix must beat
   * lastLocation. The first fix after a reset is reported as NEWEST and later fixes as LAST_KNOWN.
   */
  private void sendLocationChanged(Location location) {
    if (this.isTracked() || isBetterLocation(location, lastLocation)) {
      String provider = location.getProvider();
      if (this.lastLocation == null
          || !isSameProvider(this.lastLocation.getProvider(), provider)) {
        observable.notifyProviderChange(provider);
      }
      observable.notifyLocationChanged(
          new LocationResult(location, this.lastLocation == null ? FixType.NEWEST : FixType.LAST_KNOWN));
      lastLocation = location;
    }
  }

  @Override
  public void onMapExtentChanged(boolean extentInitiatedLater, double distance) {

  }

  /**
   * Reports lastLocation right after startTrack. On a first start the fused last-known lookup is
   * asynchronous, so this can still be a failed result.
   */
  @Override public void start(@Nullable Activity activity, @Nullable Fragment fragment,
      @Nullable Function1<? super ILocationResult, Boolean> completionAction) {
    startTrack();
    if (completionAction != null) {
      completionAction.invoke(lastLocation != null
          ? new LocationResult(lastLocation, FixType.LAST_KNOWN)
          : new FailedResult(FixType.LAST_KNOWN, FailedResult.Reason.Other));
    }
  }

  @Override
  public void cancelAction() {

  }

  @Override
  public IRestrictionsResultHandler getRestrictionsResultHandler() {
    return null;
  }

  @Override public boolean getHasAction() {
    return false;
  }

  /**
   * Always reports ready. No setup is awaited.
   */
  @Override public boolean isReady() {
    return true;
  }
}
