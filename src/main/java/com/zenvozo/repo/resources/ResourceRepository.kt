package com.zenvozo.repo.resources

import android.content.Context
import androidx.annotation.DimenRes
import androidx.annotation.StringRes

/**
 * Resource values for presenters and interactors that hold no context of their own.
 */
class ResourceRepository(context: Context?) {

    private val context: Context? = context?.applicationContext

    /**
     * The dimension in pixels; 0 without a context.
     */
    fun getDimenValue(@DimenRes id: Int): Float = context?.resources?.getDimension(id) ?: 0f

    /**
     * The text; "" without a context.
     */
    fun getString(@StringRes id: Int): String = context?.getString(id) ?: ""
}
