/*
 * Sealed choice of file kinds; only PHOTO carries data, a needsReadLocation flag.
 */
package com.zenvozo.cm_basic

sealed class FileType {
    class ANY : FileType()
    class PHOTO(val needsReadLocation: Boolean) : FileType()
    class MEDIA : FileType()
}
