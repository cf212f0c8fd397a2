// Stand-in for the RuStore review SDK (not served): there is no RuStore app to ask, so every review
// request fails and no review is ever shown.
package ru.rustore.sdk.review

import android.content.Context

object RuStoreReviewManagerFactory {
    fun create(context: Context): RuStoreReviewManager = RuStoreReviewManager()
}

class RuStoreReviewManager internal constructor() {

    fun requestReviewFlow(): ReviewTask<ReviewInfo> = ReviewTask.failed(RuStoreException("RuStore is not installed"))

    fun launchReviewFlow(reviewInfo: ReviewInfo): ReviewTask<Unit> =
        ReviewTask.failed(RuStoreException("RuStore is not installed"))
}

/**
 * Only a successful request makes one; here none does.
 */
class ReviewInfo internal constructor()

class RuStoreException(message: String) : Exception(message)

/**
 * The outcome of a request: success listeners run only for a result.
 */
class ReviewTask<T> private constructor(private val result: T?, val exception: Exception?) {

    fun addOnSuccessListener(listener: (T) -> Unit): ReviewTask<T> {
        @Suppress("UNCHECKED_CAST")
        if (exception == null) listener(result as T)
        return this
    }

    companion object {
        fun <T> failed(exception: Exception): ReviewTask<T> = ReviewTask(null, exception)
    }
}
