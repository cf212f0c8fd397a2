/*
 * Copies a file into the app's temp directory under a name built from the configured author, then
 * opens a share chooser for the copy. exportAsCopy shows a cancellable progress dialog and runs
 * the copy on the given executor. It then posts back to the main thread to hide progress and
 * either report a failure or launch sharing. Cancelling from the dialog sets the TrackCancel that
 * copy checks between chunks.
 */
package com.zenvozo.cm_share

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.message.Message
import com.zenvozo.ade.core.util.AndroidUtils
import com.zenvozo.ade.core.util.file.FileUtils
import com.zenvozo.carrymap.sdk.common.TrackCancel
import com.zenvozo.cm_basic.AppDirectories
import com.zenvozo.cm_basic.AppReview
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_basic.IBrandData
import com.zenvozo.cm_dialog.DialogKey
import com.zenvozo.cm_dialog.IProgressView
import com.zenvozo.threading.MainThread
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executor

class ShareUtils {
    companion object {
        @Throws(
            IOException::class
        )
        /**
         * Streams src into dst in 1024-byte chunks and closes both streams in all cases. A cancel
         * throws IOException and leaves dst partly written.
         */
        private fun copy(
            src: File,
            dst: File,
            trackCancel: TrackCancel
        ) {
            val input = FileInputStream(src)
            try {
                val out = FileOutputStream(dst)
                try {
                    val buf = ByteArray(1024)
                    while (true) {
                        val len = input.read(buf)

                        // read returns -1 at end of stream, which ends the loop.
                        if (len <= 0)
                            break

                        // Cancellation is checked after each read, before that chunk is written.
                        if (!trackCancel.isContinue)
                            throw IOException()

                        out.write(buf, 0, len)
                    }
                } finally {
                    out.close()
                }
            } finally {
                input.close()
            }
        }

        fun exportAsCopy(file: File, accessory: IShareAccessory, executor: Executor) {
            // Shared by the dialog's negative button and the background copy.
            val trackCancel = TrackCancel()
            accessory.getDialogsController()?.showProgress(
                DialogKey.DEFAULT,
                ADE.getString(R.string.msg_exporting),
                true,
                object : IProgressView.Callback {
                    override fun onNegativeClicked() {
                        trackCancel.cancel()
                    }
                }
            )

            executor.execute {
                val author = CMBasic.settings.author
                // The author setting and the source name without its extension form the base name.
                // The original extension is appended again below.
                val name = IBrandData.Author.getFileName(FileUtils.removeExtension(file.name), author)
                val ext = FileUtils.getExtension(file.name)
                val dst = File(
                    AppDirectories.temp,
                    "$name.$ext"
                )
                // The exception is kept as a value so it can be reported on the main thread.
                val copyExc = try {
                    // An existing file at the target is removed first. If the delete fails, the
                    // export is reported as failed.
                    if (dst.exists() && !dst.delete())
                        throw IOException()

                    copy(file, dst, trackCancel)
                    null
                } catch (ex: Exception) {
                    ex
                }

                // Dialog and activity work must happen on the main thread, after the copy finishes
                // or fails.
                MainThread.getInstance().post {
                    accessory.getDialogsController()?.hideProgress(
                        DialogKey.DEFAULT
                    )

                    if (copyExc != null){
                        accessory.getDialogsController()?.showInfo(
                            Message(
                                R.string.header_sorry,
                                R.string.msg_export_failed
                            )
                        )
                        return@post
                    }

                    // If the accessory has no activity, sharing is skipped silently, even though
                    // the copy succeeded.
                    val act = accessory.act ?: return@post

                    act.startActivity(
                        AndroidUtils.share(
                            dst,
                            act,
                            ADE.getString(R.string.msg_choose_application)
                        )
                    )

                    // Recorded only after the share chooser has been started.
                    AppReview.onShareDataEvent(act)
                }
            }
        }
    }
}
