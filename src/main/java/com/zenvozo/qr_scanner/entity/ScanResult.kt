/*
 * The four outcomes of a QR scan; only Success carries the scanned text.
 */
package com.zenvozo.qr_scanner.entity

sealed class ScanResult {
    class Success(val result: String) : ScanResult()
    class Failure : ScanResult()
    class Cancelled : ScanResult()
    class PermissionDenied : ScanResult()
}
