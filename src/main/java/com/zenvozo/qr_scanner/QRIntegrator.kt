package com.zenvozo.qr_scanner

import android.app.Activity
import android.content.Intent
import com.zenvozo.qr_scanner.entity.ScanResult

/**
 * Scans a QR code with a barcode scanner app through the ZXing scan intent; the result comes back
 * to the activity's onActivityResult.
 */
object QRIntegrator {
    const val REQUEST_CODE = 0x0000c0de

    private const val ACTION_SCAN = "com.google.zxing.client.android.SCAN"
    private const val EXTRA_SCAN_MODE = "SCAN_MODE"
    private const val EXTRA_SCAN_RESULT = "SCAN_RESULT"

    /**
     * Without a scanner app the system chooser shows that no app can do it and returns a cancel,
     * so a result always arrives.
     */
    @JvmStatic
    fun startScan(activity: Activity) {
        val intent = Intent(ACTION_SCAN).putExtra(EXTRA_SCAN_MODE, "QR_CODE_MODE")
        val start = if (intent.resolveActivity(activity.packageManager) != null) intent else Intent.createChooser(intent, null)
        activity.startActivityForResult(start, REQUEST_CODE)
    }

    /**
     * Null when the result is not a scan's.
     */
    @JvmStatic
    fun parseActivityResult(requestCode: Int, resultCode: Int, data: Intent?): ScanResult? {
        if (requestCode != REQUEST_CODE) return null
        if (resultCode != Activity.RESULT_OK) return ScanResult.Cancelled()
        val content = data?.getStringExtra(EXTRA_SCAN_RESULT) ?: return ScanResult.Failure()
        return ScanResult.Success(content)
    }
}
