/*
 * Builds the modal MaterialDialog prompts and the progress dialog used while importing files into
 * the given activity. Most ways out of a prompt, whether a cancel, a no, a plain OK or a failed
 * import, call the listener's onOpenLibrary. The map-package flow runs projectImportedDialog, then
 * importMapPackage with a cancellable progress dialog, then a yes/no prompt that opens the
 * imported project. Only the progress dialog is kept in a field, so showProgress and hideProgress
 * must be paired around work.
 */
package com.zenvozo.cm_open

import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource
import com.zenvozo.carrymap.controls.core.explorer2.source.SourceImpl
import com.zenvozo.carrymap.sdk.common.TrackCancel
import com.zenvozo.cm_basic.AppReview
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_basic.BasicFileType
import com.zenvozo.cm_dialog.IProgressView
import com.zenvozo.cm_types.BasicProjectItem
import com.zenvozo.cm_types.MapPackageItem
import com.zenvozo.cmprj.ProjectSource

internal class ImportFilesView(
	val activity: BasicActivity<*>,
	val importFilesListener: ImportFilesListener?
) {
	/**
	 * Holds only the current progress dialog, so prompt dialogs cannot be dismissed from here.
	 */
	private var materialDialog: MaterialDialog? = null

	fun createFileFailedDialog() {
		MaterialDialog.Builder(activity)
			.title(R.string.header_sorry)
			.apply {
				content(R.string.msg_open_failed_this_file)
				positiveText(R.string.dlg_btn_ok)
				onPositive { _, _ ->
					importFilesListener?.onOpenLibrary()
				}
				// Not cancelable, so back or an outside tap cannot close it and OK is the only way
				// out.
				cancelable(false)
			}.show()
	}

	//region Progress
	internal fun showProgress(message: String, isCancelable: Boolean, callback: IProgressView.Callback?) {
		// Dismisses any earlier progress dialog first, so an older dialog is never left on screen
		// without a reference.
		hideProgress()
		materialDialog = MaterialDialog.Builder(activity)
			.title(message)
			.progress(true, 0)
			.progressIndeterminateStyle(true)
			.cancelable(false)
			.apply {
				// The dialog itself is never cancelable, so this button is the only way to stop
				// the work, and only when isCancelable is true.
				if (isCancelable) {
					negativeText(R.string.dlg_btn_cancel)
					onNegative { _, _ ->
						callback?.onNegativeClicked()
					}
				}
			}.show()
	}

	internal fun hideProgress() {
		// A failing dismiss is swallowed; the field is then left set, so the next call tries
		// again.
		try {
			materialDialog?.let {
				it.dismiss()
				materialDialog = null
			}
		} catch (ex: Exception) {
		}
	}
	//endregion

	fun projectImportedDialog(filePath: String, fileType: String, doOnImport: (BasicFileType) -> Unit) {
		createDialog(R.string.msg_file_mappackage_import, R.string.yes) {
			val item = MapPackageItem(FileSource(SourceImpl(filePath, fileType)))
			importMapPackage(item, doOnImport)
		}
	}

	/**
	 * Creating a dialog for saving file
	 */
	fun createSaveFileDialog(extension: String?, completion: () -> Unit) {
		// A cmprj extension skips the warning and runs completion at once; null or any other
		// extension shows the prompt.
		if (extension == "cmprj") {
			completion()
			return
		}

		val builder = MaterialDialog.Builder(activity)
			.title(R.string.header_attention)
			.apply {
				content(R.string.msg_file_saving)
				positiveText(R.string.dlg_btn_ok)
				negativeText(R.string.dlg_btn_cancel)
				onNegative { _, _ ->
					importFilesListener?.onOpenLibrary()
				}
				onPositive { _, _ ->
					completion()
				}
				cancelable(false)
			}
		builder.show()
	}

	//region Create dialog
	fun createDialog(contentRID: Int, positiveRID: Int, completion: () -> Unit) {
		// Resolves the text resource and uses the standard Cancel label for the negative button.
		val content = activity.getString(contentRID)
		createDialog(content, positiveRID, R.string.dlg_btn_cancel, completion)
	}

	private fun createDialog(content: String, positiveRID: Int, negativeRID: Int, completion: () -> Unit) {
		MaterialDialog.Builder(activity)
			.title(R.string.header_attention)
			.apply {
				content(content)
				positiveText(positiveRID)
				negativeText(negativeRID)
				// The negative path records an import event before going to the library; the
				// positive path records nothing.
				onNegative { _, _ ->
					AppReview.onImportDataEvent(activity)
					importFilesListener?.onOpenLibrary()
				}
				onPositive { _, _ ->
					completion()
				}
				cancelable(false)
			}.show()
	}
	//endregion

	//region Dialogs
	/**
	 * Import MapPackage
	 */
	private fun importMapPackage(item: MapPackageItem, doOnImport: (BasicFileType) -> Unit) {
		// The same token is cancelled by the progress Cancel button and read by importFile.
		val cancel = TrackCancel()
		showProgress(activity.getString(R.string.msg_importing), true, object : IProgressView.Callback {
			override fun onNegativeClicked() {
				cancel.cancel()
			}
		})
		item.importFile(cancel) { source: ProjectSource? ->
			hideProgress()
			// Reported on every finish, including a null source.
			doOnImport(BasicFileType.MAP_PACKAGE)
			// A null source gives no prompt and sends the user straight to the library.
			if (source == null) {
				importFilesListener?.onOpenLibrary()
				return@importFile
			}

			val message = String.format(activity.getString(R.string.msg_file_mappackage_opening), source.name)
			// Choosing No takes createDialog's negative path, which records the event and opens
			// the library.
			createDialog(message, R.string.yes, R.string.no) {
				// The factory result is cast to BasicProjectItem and opened through the shared
				// controller with the activity's dialogsController.
				val importedItem = CMOpen.shared.importedProjectItem.invoke(source) as BasicProjectItem
				CMOpen.controller.openItem(
					importedItem,
					CMOpen.Input(null, false, false, activity.dialogsController, null),
					false
				)
			}
		}
	}

	fun fileImportedDialog() {
		MaterialDialog.Builder(activity)
			.title(R.string.header_attention)
			.apply {
				content(R.string.msg_file_gpkg_opening)
				positiveText(R.string.dlg_btn_ok)
				onPositive { _, _ ->
					AppReview.onImportDataEvent(activity)
					importFilesListener?.onOpenLibrary()
				}
				cancelable(false)
			}.show()
	}
	//endregion
}
