/*
 * The view receives its presenter once inflation finishes, then shows share type actions,
 * progress, messages and the finished file to share. Progress state is a sealed type, so a caller
 * must choose either hidden, or shown with a cancel token and a title resource id.
 */
package com.zenvozo.cm_share

import com.zenvozo.ade.core.message.Message
import com.zenvozo.carrymap.sdk.common.TrackCancel
import com.zenvozo.cm_dialog.Type
import java.io.File

interface IShareView {

    /**
     * ```
     * 完成渲染
     *
     * @param presenter
     */
    fun onFinishInflate(presenter: ISharePresenter)

    /**
     * ```
     * 分享进度的可见性
     *
     * @param visibility
     */
    fun setShareProgressVisible(visibility: ProgressVisibility)

    /**
     * ```
     * 展示可点击的选择分享文件类型
     *
     * @param formats
     */
    fun showActions(formats: List<Type>)

    /**
     * ```
     * 分享文件
     *
     * @param file
     */
    fun showShare(file: File)

    /**
     * ```
     * 展示消息
     *
     * @param message
     */
    fun showInfo(message: Message)

    /**
     * ```
     * 取消
     *
     */
    fun detach()

    /**
     * VISIBLE carries what the progress indicator needs: the cancel token and the resource id for
     * its title.
     */
    sealed class ProgressVisibility {
        /**
         * ```
         * 进度不可见
         */
        object INVISIBLE : ProgressVisibility()

        /**
         * ```
         * 进度可见
         *
         * @property trackCancel
         * @property titleRID
         */
        class VISIBLE(val trackCancel: TrackCancel, val titleRID: Int) : ProgressVisibility()
    }
}
