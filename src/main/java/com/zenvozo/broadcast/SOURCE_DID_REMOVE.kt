/*
 * Same shape as SOURCE_DID_ADD: a source string as payload.
 */
package com.zenvozo.broadcast

class SOURCE_DID_REMOVE : Notification<String>()
