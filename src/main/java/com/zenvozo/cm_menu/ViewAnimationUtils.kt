package com.zenvozo.cm_menu

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup

/**
 * Height animations for expanding and collapsing a view in place. Both work by rewriting
 * layoutParams.height on every frame.
 */
class ViewAnimationUtils {

    companion object {

        /**
         * Раскрыть view с анимацией.
         *
         * Реализация через ValueAnimator и ViewGroup.LayoutParams: меняем
         * layoutParams.height от 0 до фактической высоты контента.
         *
         * @param view      Целевое view.
         * @param duration  Длительность анимации, мс. По умолчанию 300 мс.
         */
        fun expand(view: View, duration: Long = 300) {
            val layoutParams = view.layoutParams
            // Измеряем контент ровно под его ширину, чтобы узнать фактическую высоту целиком
            view.measure(
                View.MeasureSpec.makeMeasureSpec(
                    view.width,
                    View.MeasureSpec.EXACTLY,
                ),
                View.MeasureSpec.makeMeasureSpec(
                    0,
                    View.MeasureSpec.UNSPECIFIED,
                ),
            )
            val targetHeight = view.measuredHeight
            // A zero height means there is nothing to reveal. The method returns without changing
            // visibility or starting an animator.
            if (targetHeight <= 0) return
            // Старт: 0, финиш: фактическая высота
            layoutParams.height = 0
            view.layoutParams = layoutParams
            view.visibility = View.VISIBLE
            // Every frame assigns layoutParams again, which triggers a new layout pass at the
            // interpolated height. For example, 300 ms to 120 px passes roughly 60 px at the
            // midpoint with the default interpolator.
            val animator = ValueAnimator.ofInt(0, targetHeight)
            animator.addUpdateListener { animation ->
                val h = animation.animatedValue as Int
                val lp = view.layoutParams
                lp.height = h
                view.layoutParams = lp
            }
            animator.addListener(
                object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Отпускаем фиксированную высоту — дальше работаем с WRAP_CONTENT
                        val lp = view.layoutParams
                        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        view.layoutParams = lp
                    }
                },
            )
            animator.setDuration(duration)
            animator.start()
        }

        /**
         * Свернуть view с анимацией.
         *
         * @param view      Целевое view.
         * @param duration  Длительность анимации, мс. По умолчанию 300 мс.
         */
        fun collapse(view: View, duration: Long = 300) {
            // Берём стартовую высоту: либо текущая фактическая, либо измеренная
            val startHeight = view.height
            val initialHeight = if (startHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
                // Высота ещё не зафиксирована — измеряем контент с текущей шириной
                view.measure(
                    View.MeasureSpec.makeMeasureSpec(view.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                )
                view.measuredHeight
            }
            else {
                startHeight
            }
            // With nothing to shrink, the view is hidden at once instead of running an animator.
            if (initialHeight <= 0) {
                view.visibility = View.GONE
                return
            }
            val animator = ValueAnimator.ofInt(initialHeight, 0)
            animator.addUpdateListener { animation ->
                val h = animation.animatedValue as Int
                val lp = view.layoutParams
                lp.height = h
                view.layoutParams = lp
            }
            animator.addListener(
                object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Height stays fixed at 0 after the collapse. A later expand still
                        // measures correctly, because it measures with UNSPECIFIED height and sets
                        // 0 itself.
                        view.visibility = View.GONE
                    }
                },
            )
            animator.setDuration(duration)
            animator.start()
        }
    }
}
