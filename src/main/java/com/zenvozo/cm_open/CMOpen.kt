package com.zenvozo.cm_open

import android.content.Intent
import com.zenvozo.ade.core.util.file.FileUtils

fun Intent.getFileExtension(): String? {
    var extension = FileUtils.getExtension(FileUtils.getFileName(data))
    // Uses the MIME type only when the name yields no extension; first match wins.
    if (extension == null && type != null) {
        if (type!!.contains("kml")) extension = "kml"
        else if (type!!.contains("kmz")) extension = "kmz"
        else if (type!!.contains("zip")) extension = "zip"
    }
    return extension
}
