/*
 * Serializable wrapper letting a payload carry an explicitly absent value.
 */
package com.zenvozo.broadcast

import java.io.Serializable

class OptionalInfo<T : Serializable>(val data : T?): Serializable
