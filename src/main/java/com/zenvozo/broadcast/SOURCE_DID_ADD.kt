/*
 * Notification named after its class, carrying a source string payload.
 */
package com.zenvozo.broadcast

class SOURCE_DID_ADD : Notification<String>()
