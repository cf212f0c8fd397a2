/*
 * Shows the share screen's output as dialogs on the given activity, while a presenter makes the
 * decisions. The presenter is attached in onFinishInflate, and the format the user picks goes back
 * to it through onShareTypeSelected. Only one progress dialog is tracked at a time, through a weak
 * reference that is replaced each time progress is shown and cleared when it is hidden. detach
 * releases the presenter, so a format chosen afterwards no longer reaches it.
 */
package com.zenvozo.cm_share

import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.message.Message
import com.zenvozo.ade.core.util.AndroidUtils
import com.zenvozo.cm_basic.AppReview
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_dialog.ChooseTypeDialog
import com.zenvozo.cm_dialog.Type

import java.io.File
import java.lang.ref.WeakReference

internal class ShareView(val activity: BasicActivity<*>) : IShareView {

    var presenter: ISharePresenter? = null
    private var _progressDialog: WeakReference<MaterialDialog>? = null

    /**
     * The old presenter is detached first so that two presenters never drive this view.
     * viewDidLoad runs only after the field is set, so the presenter can call back into this view
     * at once.
     */
    override fun onFinishInflate(presenter: ISharePresenter) {
        this.presenter?.detachView()
        this.presenter = presenter
        presenter.viewDidLoad (this)
    }

    override fun showActions(formats: List<Type>) {

        val dialog = ChooseTypeDialog<Type>(activity)
        dialog.show(
            Message(R.string.header_share_format, R.string.msg_share_format),
            formats
        )
        dialog.setResultListener { _dialog ->
            // -1 means a format was chosen
            val res = _dialog.result == -1
            if (res) {
                val dataType = _dialog.data as Type
                this@ShareView.presenter?.onShareTypeSelected(dataType)
            }
            return@setResultListener true
        }
    }

    override fun showInfo(message: Message) {
        MaterialDialog.Builder(activity)
            .title(message.title)
            .content(message.description)
            .positiveText(R.string.dlg_btn_ok)
            .show()
    }

    override fun showShare(file: File) {
        val intent = AndroidUtils.share(
            file,
            activity,
            ADE.getString(R.string.msg_choose_application)
        )
        activity.startActivity(intent)
        AppReview.onShareDataEvent(activity)
    }

    /**
     * INVISIBLE is compared by equality, while VISIBLE is matched by type because it carries a
     * title resource and an optional cancel tracker.
     */
    override fun setShareProgressVisible(visibility: IShareView.ProgressVisibility) {
        if (visibility == IShareView.ProgressVisibility.INVISIBLE) {
            _progressDialog?.get()?.dismiss()
            _progressDialog = null
        } else  if (visibility is IShareView.ProgressVisibility.VISIBLE) {

            // Any dialog still on screen is dismissed first so only one stays visible. If the weak
            // reference was already cleared, this does nothing.
            _progressDialog?.get()?.dismiss()

            val builder  = MaterialDialog.Builder(activity)
                .title(visibility.titleRID)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .cancelable(visibility.trackCancel != null)
                .canceledOnTouchOutside(false)
                .negativeText(R.string.dlg_btn_cancel)
                .onNegative { _, _ ->
                    visibility.trackCancel?.cancel()
                }

            val dialog = builder.build()
            // The reference is weak, so this view alone does not keep the dialog alive.
            _progressDialog =  WeakReference(dialog)
            dialog.show()
        }
    }

    override fun detach() {
        presenter?.detachView()
        presenter = null
    }
}
