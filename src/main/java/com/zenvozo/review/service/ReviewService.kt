package com.zenvozo.review.service

import com.zenvozo.review.interactor.ReviewInteractor
import java.util.Calendar

/**
 * Run at every start: the first run records the install date the review prompt counts from.
 */
class ReviewService {

    fun setup() {
        val interactor = ReviewInteractor()
        val entity = interactor.readEntity()
        if (entity.installDate == null) {
            entity.installDate = Calendar.getInstance()
            interactor.reviewInteractorSaveEntity(entity)
        }
    }
}
