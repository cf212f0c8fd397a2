/*
 * Sealed set of share outcomes: a cancel, a failure with text, and two GPKG cases.
 */
package com.zenvozo.cm_basic

sealed class ShareException : Exception() {

    class CANCEL : ShareException()

    class FAIL(
        val text: String
    ) : ShareException()

    class GPKG_FILE_NOT_OPEN() : ShareException()

    class GPKG_LAYER_NOT_FOUND(

    ) : ShareException()

}
