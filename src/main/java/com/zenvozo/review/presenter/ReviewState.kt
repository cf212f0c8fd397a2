package com.zenvozo.review.presenter

/**
 * When to ask for a review: once the score reaches requiredScore, at least
 * minimumDaysLeftFromInstall days after install and minimumDaysLeftFromPresent days after the last
 * prompt. After a "yes" the score restarts from scoresAfterLikeLeft.
 */
class ReviewState(
    val requiredScore: Int,
    val minimumDaysLeftFromInstall: Int,
    val minimumDaysLeftFromPresent: Int,
    val scoresAfterLikeLeft: Int
)
