/*
 * Describes one shareable item: its caption, an asynchronous file builder that reports a Result, a
 * cancel token, and a progress title resource id.
 */
package com.zenvozo.cm_share

import com.zenvozo.carrymap.sdk.common.TrackCancel
import java.io.File

interface IShareSource {

    /**
     * 分享的文件描述
     */
    fun getShareSourceCaption() : String

    /**
     * 创建分享文件
     */
    fun shareSourceLoad(completion: (Result<File>) -> Unit)

    /**
     * 取消操作
     */
    fun getShareSourceTrackCancel(): TrackCancel

    /**
     * 进度指示器
     */
    fun getShareSourceProgressTitleRID(): Int
}
