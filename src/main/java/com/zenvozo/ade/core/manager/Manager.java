/*
 * Base for classes that need a Context: it wraps either a given context or the one ADE holds, and
 * reads resources, strings, colors and shared preferences through it. The no-argument constructor
 * needs ADE.init to have run first.
 */
package com.zenvozo.ade.core.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import androidx.core.content.ContextCompat;

import com.zenvozo.ade.core.ADE;

/**
 * Base of the managers: access to the context, its resources and preferences.
 */
public class Manager {

    private final Context context;

    public Manager() {
        this(ADE.getContext());
    }

    public Manager(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public Resources getResources() {
        return context.getResources();
    }

    public String getString(int id) {
        return context.getString(id);
    }

    public int getInteger(int id) {
        return context.getResources().getInteger(id);
    }

    public int getColor(int id) {
        return ContextCompat.getColor(context, id);
    }

    /**
     * Unlike the other getters, this reads through ADE's application rather than this manager's
     * context, so ADE must be set up even when a context was passed in.
     */
    public float getFloat(int id) {
        return ADE.getFloat(id);
    }

    /**
     * The preferences of this manager, named after its class.
     */
    public SharedPreferences getSharedPreferences() {
        // Named after the runtime class, so each subclass gets its own private preferences file,
        // and a renamed class starts with empty preferences.
        return getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
    }

    public SharedPreferences getSharedPreferences(String name, int mode) {
        return context.getSharedPreferences(name, mode);
    }
}
