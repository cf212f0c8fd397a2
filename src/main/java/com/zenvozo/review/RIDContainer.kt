package com.zenvozo.review

/**
 * Texts of the like question, set by the application at start. doYouLikeQuestion is a format
 * string taking the app name.
 */
class RIDContainer(
    val doYouLikeQuestion: String?,
    val appName: String?,
    val yesAnswer: String?,
    val noAnswer: String?
) {
    companion object {
        var shared: RIDContainer? = null
            private set

        @JvmStatic
        fun setShared(shared: RIDContainer?) {
            this.shared = shared
        }
    }
}
