package com.zenvozo.review.interactor

import com.zenvozo.review.entity.ReviewEntity

interface IReviewInteractor {
    /**
     * Adds score to the stored points, saves, and hands the updated entity to completion.
     */
    fun reviewInteractorAddScore(score: Int, completion: (ReviewEntity) -> Unit)
    fun reviewInteractorSaveEntity(entity: ReviewEntity)
}
