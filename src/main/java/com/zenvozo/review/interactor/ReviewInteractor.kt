/*
 * Reads and writes the review record in one Storage file. A missing or unreadable record becomes a
 * fresh ReviewEntity with all fields null.
 */
package com.zenvozo.review.interactor

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.Storage
import com.zenvozo.review.entity.ReviewEntity
import java.io.File

/**
 * Keeps the ReviewEntity in a file in the app's files folder.
 */
class ReviewInteractor : IReviewInteractor {

    private val storage = Storage<ReviewEntity>(File(ADE.getContext().filesDir, STORAGE_NAME))

    fun readEntity(): ReviewEntity = storage.unsafeRead() ?: ReviewEntity()

    override fun reviewInteractorAddScore(score: Int, completion: (ReviewEntity) -> Unit) {
        val entity = readEntity()
        // A null score counts as 0. Example: a stored 3 plus 2 saves 5.
        entity.score = (entity.score ?: 0) + score
        storage.unsafeWrite(entity)
        // Completion runs on the caller's thread, after the write.
        completion(entity)
    }

    override fun reviewInteractorSaveEntity(entity: ReviewEntity) {
        storage.unsafeWrite(entity)
    }

    companion object {
        const val STORAGE_NAME = "review"
    }
}
