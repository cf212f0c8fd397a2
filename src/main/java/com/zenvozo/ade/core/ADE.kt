/*
 * Holds the Application passed to init and serves the context, content resolver, strings, colors,
 * drawables, dimensions and other resource values read from it, to Kotlin and Java callers alike.
 * init must run before any other member is used, because every getter reads the lateinit
 * application field, and reading it earlier throws UninitializedPropertyAccessException. init
 * returns the object so the call can be chained.
 */
package com.zenvozo.ade.core

import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.core.content.ContextCompat

/**
 * Application-wide access to the context and its resources, set up once by Application.onCreate.
 */
object ADE {

    private lateinit var application: Application

    @JvmStatic
    fun init(application: Application): ADE {
        this.application = application
        return this
    }

    // Kotlin code reads these as properties; the getters below serve Java and getX() callers.
    val context: Context
        @JvmName("context") get() = application

    val contentResolver: ContentResolver
        @JvmName("contentResolver") get() = application.contentResolver

    @JvmStatic
    fun getContext(): Context = application

    @JvmStatic
    fun getResources(): Resources = application.resources

    @JvmStatic
    fun getPackageManager(): PackageManager = application.packageManager

    @JvmStatic
    fun getDeviceID(): String = application.deviceID

    @JvmStatic
    fun getString(id: Int): String = application.getString(id)

    @JvmStatic
    fun getString(id: Int, vararg args: Any?): String = application.getString(id, *args)

    @JvmStatic
    fun getColor(id: Int): Int = ContextCompat.getColor(application, id)

    /**
     * ContextCompat.getDrawable can return null, and the !! turns that into a
     * NullPointerException, so callers always get a non-null Drawable.
     */
    @JvmStatic
    fun getDrawable(id: Int): Drawable = ContextCompat.getDrawable(application, id)!!

    @JvmStatic
    fun getDimensionPixelSize(id: Int): Int = application.resources.getDimensionPixelSize(id)

    @JvmStatic
    fun getInteger(id: Int): Int = application.resources.getInteger(id)

    @JvmStatic
    fun getBool(id: Int): Boolean = application.resources.getBoolean(id)

    /**
     * A dimension resource as a plain number: dp/sp/px dimensions in pixels, unit-less floats as
     * they are.
     */
    @JvmStatic
    fun getFloat(id: Int): Float {
        val value = TypedValue()
        // Passing true resolves references to the final value; a TYPE_FLOAT resource is returned
        // as is, and anything else is read as a dimension, so 8dp at density 2 gives 16f.
        application.resources.getValue(id, value, true)
        return if (value.type == TypedValue.TYPE_FLOAT) value.float
        else value.getDimension(application.resources.displayMetrics)
    }

    /**
     * Converts dp to pixels with the display density: 10 dp at density 2.5 gives 25f.
     */
    @JvmStatic
    fun dipToPixel(dip: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, application.resources.displayMetrics)
}
