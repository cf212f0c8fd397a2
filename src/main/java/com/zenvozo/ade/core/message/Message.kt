package com.zenvozo.ade.core.message

import com.zenvozo.ade.core.ADE

/**
 * Title and description shown to the user. String ids are resolved when the message is made.
 */
class Message(val title: CharSequence?, val description: CharSequence?) {

    constructor(header: Int, message: Int) : this(ADE.getString(header), ADE.getString(message))

    constructor(header: Int, message: CharSequence?) : this(ADE.getString(header), message)

    constructor(header: CharSequence?, message: Int) : this(header, ADE.getString(message))
}
