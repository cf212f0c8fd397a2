package com.zenvozo.carrymap.debuglog

import android.util.Log
import com.zenvozo.ade.core.ADE
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Developer log: d and v go to logcat; loginInFile also keeps the line, with its time, in
 * debug_log.txt in the app's files folder, which starts over once it passes MAX_FILE_SIZE.
 */
object DebugLog {

    private const val TAG = "DebugLog"
    private const val FILE_NAME = "debug_log.txt"
    private const val MAX_FILE_SIZE = 1024 * 1024

    @JvmStatic
    fun d(message: String) {
        Log.d(TAG, message)
    }

    @JvmStatic
    fun v(message: String) {
        Log.v(TAG, message)
    }

    @JvmStatic
    fun loginInFile(message: String) {
        Log.d(TAG, message)
        try {
            val file = File(ADE.getContext().filesDir, FILE_NAME)
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
            val line = "$time $message\n"
            if (file.length() > MAX_FILE_SIZE) file.writeText(line) else file.appendText(line)
        } catch (e: Exception) {
            Log.w(TAG, "log file not written", e)
        }
    }
}
