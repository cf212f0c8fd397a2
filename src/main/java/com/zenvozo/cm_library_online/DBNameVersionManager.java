/*
 * Keeps two string maps in separate private preference files. "local" maps lowercased ids to
 * names, and "remote" maps names to lowercased versions. getRemoteName chains them: it looks up
 * the local value for a key, then uses that value as the remote key. clear empties only the local
 * map.
 */
package com.zenvozo.cm_library_online;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvozo.ade.core.manager.Manager;

public class DBNameVersionManager extends Manager  {

    private SharedPreferences localSharedPreferences;
    private SharedPreferences remoteSharedPreferences;

    private final String localKey = "local";
    private final String remoteKey = "remote";

    public DBNameVersionManager() {
        this.localSharedPreferences = getSharedPreferences(localKey, Context.MODE_PRIVATE);
        this.remoteSharedPreferences = getSharedPreferences(remoteKey, Context.MODE_PRIVATE);
    }

    public void putLocalId(String id, String name) {
        localSharedPreferences.edit().putString(id.toLowerCase(), name).apply();
    }

    public String getLocalId(String id) {
        // The key is lowercased, so "ABC" and "abc" hit the same entry; returns null when absent.
        String result = localSharedPreferences.getString(id.toLowerCase(), null);
        return result;
    }

    public void putRemoteName(String name, String version) {
        remoteSharedPreferences.edit().putString(name, version.toLowerCase()).apply();
    }

    /**
     * Example: after putLocalId("X", "n") and putRemoteName("n", "V1"), getRemoteName("x") reads
     * local "x" -> "n", then remote "n" -> "v1".
     */
    public String getRemoteName(String name) {
        String id = getLocalId(name);
        String result = remoteSharedPreferences.getString(id, null);
        return result;
    }

    public void clear() {
        localSharedPreferences.edit().clear().apply();
    }
    
}
