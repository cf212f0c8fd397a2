/*
 * Lists the kinds of media a picker request can ask for.
 */
package com.zenvozo.camera.domain

enum class DEMediaType {
    Photo,
    Video
}
