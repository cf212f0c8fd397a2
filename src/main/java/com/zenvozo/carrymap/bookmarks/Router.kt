package com.zenvozo.carrymap.bookmarks

import android.os.Bundle

/** Starts the bookmark screens for the module's host. */
interface Router {
    fun startActivityForResult(cls: Class<*>?, args: Bundle, requestCode: Int)
}
