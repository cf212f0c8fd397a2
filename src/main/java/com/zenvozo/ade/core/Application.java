/*
 * Sets up the application object in a fixed order: it initializes ADE, opens an encrypted
 * preference store (or a plain one if that fails), then loads or creates a persistent device ID
 * from that store before running the subclass hook. It also reports the installed version name and
 * code and hands out increasing integer IDs.
 */
package com.zenvozo.ade.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.util.Locale;
import java.util.UUID;

@SuppressLint("Registered")
public class Application extends android.app.Application {

    private ADE ade;

    private int lastGenerateId;

    private String deviceID;
    private SharedPreferences prefs;

    public SharedPreferences getEncryptedPrefs() {
        return prefs;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ade = ADE.init(this);

        prefs = createEncryptedSharedPreferences("encrypted_prefs");

        // Must follow prefs creation, because the ID is read from and written to that store.
        deviceID = getOrCreateDeviceId();

        // Runs last, so subclasses overriding this hook can rely on prefs and deviceID already
        // being set.
        onInitialize();
    }

    protected void onInitialize() {

    }


    private SharedPreferences createEncryptedSharedPreferences(String prefsName) {
        try {
            // If key creation or opening the store throws, a plain private store under a different
            // name is used, so values saved in one store are not visible in the other.
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            return EncryptedSharedPreferences.create(
                    prefsName,
                    masterKeyAlias,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            // fall back to plain preferences when the encrypted ones can't be created
            return getSharedPreferences("ENCRYPTED_ALT", Context.MODE_PRIVATE);
        }
    }


    private String getOrCreateDeviceId() {
        try {
            String uuid = prefs.getString("device_id", "");
            // An empty string marks a missing ID; a new uppercase random UUID is then stored with
            // apply, which writes in the background.
            if (uuid.isEmpty()) {
                uuid = UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
                prefs.edit().putString("device_id", uuid).apply();
            }
            return uuid;
        } catch (Exception e) {
            // Any failure yields an empty ID rather than an exception, so callers must handle an
            // empty string.
            return "";
        }
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getVersionName() {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public long getVersionCode() {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From API 28 the long code is read; older releases only expose the int
                // versionCode.
                return info.getLongVersionCode();
            } else {
                return info.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int generateId() {
        // Pre-increment from zero means the first call returns 1; after Integer.MAX_VALUE the
        // counter wraps to negative values.
        return ++lastGenerateId;
    }

    public void recordException(Throwable exception) {
    }

}
