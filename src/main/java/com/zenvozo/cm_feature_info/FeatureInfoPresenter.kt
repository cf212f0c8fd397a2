/*
 * Connects a feature-info view to its data source. It turns taps on fields, attachments, menu
 * items, coordinates and QR input into dialogs, value writes and attachment changes, then
 * refreshes the view. The view is held weakly, and router, interactor and view calls are all
 * null-safe, so an unset or collected collaborator turns most actions into no-ops. Several state
 * fields persist between calls: the registered panel listener, the focused edit text, a pending
 * keyboard timer, a QR-in-progress flag and a temporary audio copy. `featureInfoInputOnDestroy`
 * unregisters the listener, cancels the timer and deletes the temporary file.
 */
package com.zenvozo.cm_feature_info

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.Result
import com.zenvozo.ade.core.message.Message
import com.zenvozo.ade.core.util.file.FileInput
import com.zenvozo.audio.AudioBuilder
import com.zenvozo.audio.AudioContract
import com.zenvozo.audio.entity.AudioResourceProvider
import com.zenvozo.audio.entity.InitialData
import com.zenvozo.camera.domain.DECameraSettings
import com.zenvozo.carrymap.controls.PossibleTuple
import com.zenvozo.carrymap.controls.ui.panel.PanelHelper
import com.zenvozo.carrymap.files.interactor.FileDownloader
import com.zenvozo.carrymap.files.interactor.IFileDownloader
import com.zenvozo.carrymap.files.model.FileItem
import com.zenvozo.carrymap.files.model.getShareUrlIntent
import com.zenvozo.carrymap.images.model.ImageItem
import com.zenvozo.carrymap.sdk.SDK
import com.zenvozo.carrymap.sdk.geodatabase.Field
import com.zenvozo.cm_attachments.AttachItem
import com.zenvozo.cm_attachments.GpkgAttachFile
import com.zenvozo.cm_attachments.GpkgAttachImage
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_basic.CameraInput
import com.zenvozo.cm_basic.FileType
import com.zenvozo.cm_dialog.DialogKey
import com.zenvozo.cm_geodatabase.getCategoryField
import com.zenvozo.cm_geometry_info.GeometryParams
import com.zenvozo.cm_icons.IconStyle
import com.zenvozo.cm_icons.SimpleIconName
import com.zenvozo.cm_symbol_selection.SymbolModel
import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.repo.files.FilesRepository
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import java.io.File
import java.io.FileOutputStream
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

/**
 * Subclasses supply `accessory`, which provides the activity, dialogs, data source and panel
 * helper that every handler below reads.
 */
abstract class FeatureInfoPresenter<TRouter : IFeatureInfoRouter, TAccessory : FeatureInfo.IAccessory, TView : IFeatureInfoView> :
    IFeatureInfoViewHandler {

    var router: TRouter?                    = null
    var interactor: IFeatureInfoInteractor? = null
    /**
     * Weak so the presenter does not keep the view alive; each access goes through `get()` and is
     * skipped once the view is collected.
     */
    var view: WeakReference<TView>?         = null

    abstract val accessory: TAccessory

    /**
     * Holds at most one pending delayed focus request; a new field click cancels the previous
     * timer before scheduling its own.
     */
    private var _keyboardTimer: Timer? = null
    /**
     * Set only from the keyboard timer callback on the main thread, and reset to null after Enter
     * or the QR button; it lets a later click detect a repeat tap on the same view and lets panel
     * moves drop the focus.
     */
    private var _focusedView: WeakReference<FeatureInfoEditText>? = null
    /**
     * Only the most recent copy is kept: the previous file is deleted before a new one is created,
     * and the last one is deleted on destroy.
     */
    private var _audioTmpFile: File? = null

    /**
     * Kept so the listener can be removed from the panel helper before a replacement is added, so
     * at most one listener from this presenter stays registered.
     */
    private var _slideListener: SlidingUpPanelLayout.SimplePanelSlideListener? = null
    val panelHelper: PanelHelper? get() = accessory.panelHelper

    /**
     * Collapsed and anchored always clear focus and reload. On expansion, a non-null `block` runs
     * instead of that default; `invoke()` returns a non-null Unit, so the `run` fallback is taken
     * only when `block` is null.
     */
    open fun updateSlideListener(block: (() -> Unit)?) {
        _slideListener?.let{ panelHelper?.removeSlideListener(it) }
        _slideListener = object: SlidingUpPanelLayout.SimplePanelSlideListener() {
            override fun onPanelCollapsed(panel: View?) {
                super.onPanelCollapsed(panel)
                clearFocus(_focusedView?.get())
                reload()
            }

            override fun onPanelAnchored(panel: View?) {
                super.onPanelAnchored(panel)
                clearFocus(_focusedView?.get())
                reload()
            }

            override fun onPanelExpanded(panel: View?) {
                super.onPanelExpanded(panel)
                block?.invoke() ?: run {
                    clearFocus(_focusedView?.get())
                    reload()
                }
            }
        }
        // The `!!` cannot fail because the field was assigned just above.
        panelHelper?.addSlideListener(_slideListener!!)
    }

    /**
     * Refreshes the view synchronously and then loads attachments asynchronously. With no
     * attachments provider, the list is set to empty at once and no load starts.
     */
    open fun reload() {
        // Posting defers the listener reset to a later main-thread turn, so any one-shot expansion
        // block set just before this call is replaced by the default listener only afterwards.
        Handler(Looper.getMainLooper()).post {
            updateSlideListener(null)
        }
        reloadView()
        val attachmentsProvider = accessory.featureInfoAccessorySource?.featureInfoSourceAttachmentsProvider
        if (attachmentsProvider == null) {
            view?.get()?.featureInfoViewAttachmentsData = emptyList()
            return
        }
        interactor?.featureInfoInteractorLoadAttachments(attachmentsProvider) { view?.get()?.featureInfoViewAttachmentsData = it }
    }

    open fun clearFocus() {
        clearFocus(_focusedView?.get())
    }

    /**
     * The bottom view is set up before the reload, and only when the activity provides one.
     */
    open fun reloadView() {
        accessory.featureInfoAccessoryActivity?.featureInfoBottomView?.let {
            view?.get()?.featureInfoViewSetupBottom(it)
        }
        view?.get()?.featureInfoViewReload()
    }

    /**
     * Passing a null type to `changeFocus` is the single way focus is dropped here; a null view
     * makes the call a no-op.
     */
    private fun clearFocus(text: FeatureInfoEditText?) {
        text?.changeFocus(null)
    }

    /**
     * Only asks the interactor to delete; callers reload afterwards so the list reflects the
     * removal.
     */
    internal fun presentDeleteAttach(attachItem: AttachItem) {
        interactor?.featureInfoInteractorDeleteAttachment(attachItem)
    }

    /**
     * The progress dialog is shown under `DialogKey.DEFAULT` and hidden first in the callback,
     * whatever the result. Success appends the item, Failed shows its message, and any other
     * result is ignored.
     */
    private fun handleAttachCreation(files: List<FileInput>, row: DetectRow) {
        accessory.dialogsController?.showProgress(
            DialogKey.DEFAULT,
            ADE.getString(R.string.msg_loading),
            false,
            null
        )
        interactor?.featureInfoInteractorCreateAttach(files, row) {
            accessory.dialogsController?.hideProgress(DialogKey.DEFAULT)
            when (it) {
                is UIAttachmentsCreationResult.Success -> applyNewAttachItem(it.attachItem)

                is UIAttachmentsCreationResult.Failed -> accessory.dialogsController?.showInfo(it.message)

                else -> {
                }
            }
        }
    }

    /**
     * An empty list, including one with no view, is reloaded from the provider instead of appended
     * to. A non-empty list is extended locally, e.g. with 3 items the new one gets index 3.
     */
    private fun applyNewAttachItem(attachItem: AttachItem) {
        val imagesItems = view?.get()?.featureInfoViewAttachmentsData ?: emptyList()
        if (imagesItems.isEmpty()) {
            val attachmentsProvider = accessory.featureInfoAccessorySource?.featureInfoSourceAttachmentsProvider
            attachmentsProvider?.let {
                interactor?.featureInfoInteractorLoadAttachments(it) {
                    view?.get()?.featureInfoViewAttachmentsData = it
                    reloadView()
                }
            }
        } else {
            val newList = imagesItems.toMutableList()

            // Matches any content type containing "image", such as "image/jpeg". Every other type
            // becomes a downloadable file wrapped in `UIFileAttachmentsItem`.
            val item: ImageItem = if (attachItem.contentType.contains("image")) GpkgAttachImage(attachItem, imagesItems.size)
            else {
                val fileDownloader: IFileDownloader = FileDownloader(attachItem.fileInput)

                GpkgAttachFile(
                    attachment = attachItem,
                    index = imagesItems.size,
                    fileDownloader = fileDownloader
                ).run { UIFileAttachmentsItem(this) }
            }
            newList.add(item)
            view?.get()?.featureInfoViewAttachmentsData = newList
            reloadView()
        }
    }

    /**
     * Items with a downloader are fetched and presented through an intent. Items without one fall
     * back to their URL. Items with neither do nothing.
     */
    internal fun presentFileItem(fileItem: FileItem, forShare: Boolean) {
        fileItem.fileDownloader?.let {
            it.getFile(FilesRepository(SDK.getContext()), object : IFileDownloader.Callback{
                override fun onFileInputReceived(input: FileInput) {
                    val intent = input.getPresentIntent(forShare, ADE.getContext())
                    // If handling an open intent throws, the same input is retried as a share
                    // intent; a throw while already sharing is caught and nothing more happens.
                    try {
                        accessory.handleAttachmentIntent(intent)
                    } catch (e: Exception) {
                        // Opening failed, fall back to sharing the file
                        if (!forShare) {
                            val shareIntent = input.getPresentIntent(true, ADE.getContext())
                            accessory.handleAttachmentIntent(shareIntent)
                        }
                    }
                }
            })
        } ?: run {
            fileItem.fileUrl?.let { fileUrl ->
                if (forShare) {
                    // Returns from the whole method when no share intent can be built for the URL.
                    val intent = fileItem.getShareUrlIntent() ?: return
                    accessory.handleAttachmentIntent(Result(intent))
                } else {
                    accessory.openUrl(fileUrl)
                }
            }
        }
    }

    /**
     * Returns before downloading when there is no fragment manager. A successful player result
     * re-presents the file for sharing; a failure shows a mapped message and dismisses the player.
     */
    internal fun openAudioPlayer(fileItem: FileItem) {
        val provider = AudioResourceProvider(
            R.string.audio_play_title,
            R.string.action_share,
            R.string.action_close,
            R.string.audio_delete_dlg_title,
            R.string.audio_delete_dlg_message,
            R.string.menu_btn_delete,
            R.string.dlg_btn_cancel,
            SimpleIconName.img_editing_attach_audio_mic_blue.dialog(IconStyle.MARKED),
            SimpleIconName.img_editing_attach_audio_mic_blue.dialog(IconStyle.DISABLED),
            SimpleIconName.img_editing_attach_audio_mic_blue.dialog(IconStyle.ATTENTION),
            SimpleIconName.img_editing_attach_audio_pause.dialog(IconStyle.MARKED),
            SimpleIconName.img_editing_attach_audio_play_blue.dialog(IconStyle.MARKED),
            SimpleIconName.img_editing_attach_audio_play_blue.dialog(IconStyle.DISABLED),
            SimpleIconName.img_action_delete.dialog(IconStyle.MARKED),
            SimpleIconName.img_action_delete.dialog(IconStyle.DISABLED)
        )
        val fileDownloader = fileItem.fileDownloader
        val fileManager = accessory.activity?.supportFragmentManager ?: return
        fileDownloader?.let { downloader ->
            downloader.getFile(FilesRepository(SDK.getContext()), object : IFileDownloader.Callback {
                override fun onFileInputReceived(input: FileInput) {
                    // Path-based input is played directly; any other input is copied to a
                    // temporary file first.
                    val file = (input as? FileInput.FromFilePath)?.file ?: run {
                        // Copy content given by uri into a temporary file for the player
                        val uri = (input as? FileInput.FromUri)?.uri
                        _audioTmpFile?.delete()
                        // `createTempFile()` creates a uniquely named file in the default
                        // temporary directory.
                        val tmpFile = createTempFile()
                        _audioTmpFile = tmpFile
                        // If the input has no URI or the resolver returns no stream, `stream` is
                        // null, nothing is copied and the player receives an empty file.
                        val inputStream = uri?.let { SDK.getContext().contentResolver.openInputStream(it) }
                        inputStream.use { stream ->
                            FileOutputStream(tmpFile).use { output ->
                                stream?.copyTo(output)
                            }
                        }
                        tmpFile
                    }
                    val initialData = InitialData(AudioContract.AudioMode.PlayerMode(false), provider, file)
                    val builder = AudioBuilder(initialData)
                    val audioFragment = builder.createView()
                    builder.setOnCompleteActions { result, parent ->
                        when (result) {
                            is AudioContract.AudioResult.Success -> {
                                presentFileItem(fileItem, true)
                            }
                            is AudioContract.AudioResult.Failed -> {
                                accessory.dialogsController?.showInfo(
                                    Message(
                                        R.string.header_sorry,
                                        getAudioErrorMsg(result.errorType)
                                    )
                                )
                                parent?.audioViewDismiss()
                            }
                            else -> {
                            }
                        }
                    }
                    audioFragment.showDialog(fileManager)
                }
            })
        }
    }

    /**
     * The `when` is an expression over the enum, so a new `ErrorType` constant will not compile
     * until it is mapped here.
     */
    internal fun getAudioErrorMsg(errorType: AudioContract.ErrorType): String {
        val errorId = when (errorType) {
            AudioContract.ErrorType.PREPARING_RECORD_ERROR -> {
                R.string.audio_error_prepare_recorder_message
            }
            AudioContract.ErrorType.RECORDING_ERROR -> {
                R.string.audio_error_recorder_message
            }
            AudioContract.ErrorType.PREPARING_PLAYER_ERROR -> {
                R.string.audio_error_prepare_player_message
            }
            AudioContract.ErrorType.PLAYING_ERROR -> {
                R.string.audio_error_player_message
            }
            AudioContract.ErrorType.FILE_CORRUPTED -> {
                R.string.audio_error_file_corrupted_message
            }
            AudioContract.ErrorType.FILE_DELETION_ERROR -> {
                R.string.audio_error_deletion_file_message
            }
            AudioContract.ErrorType.RECORD_PERMISSION_NOT_GRANTED -> {
                R.string.audio_permission_not_granted_message
            }
        }
        return ADE.getString(errorId)
    }

    /**
     * The action list is fixed to OPEN and DELETE; sharing an audio file is reached from the
     * player's success result instead.
     */
    private fun presentAudioAttachment(item: UIFileAttachmentsItem) {
        val activity = accessory.activity ?: return
        router?.featureInfoRouterPresentAttachmentActions(
            activity,
            listOf(UIAttachmentAction.OPEN, UIAttachmentAction.DELETE)
        ) { action ->
            val fileItem = item.fileItem
            when (action) {
                UIAttachmentAction.OPEN -> openAudioPlayer(fileItem)
                UIAttachmentAction.DELETE -> {
                    fileItem?.let {
                        presentDeleteAttach(fileItem.attachItem)
                        // Reloads right after the delete request so the list is rebuilt from the
                        // provider.
                        reload()
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * The action set depends on whether the accessory supports deleting attachments.
     */
    private fun presentFileAttachment(item: UIFileAttachmentsItem) {
        val activity = accessory.activity ?: return
        router?.featureInfoRouterPresentAttachmentActions(
            activity,
            UIAttachmentAction.getValues(accessory.featureInfoAccessoryIsSupportDeleteAttach)
        ) { action ->
            val fileItem = item.fileItem
            when (action) {
                UIAttachmentAction.OPEN, UIAttachmentAction.SHARE -> {
                    // OPEN and SHARE share one path; only SHARE sets `forShare`.
                    presentFileItem(fileItem, action === UIAttachmentAction.SHARE)
                }
                UIAttachmentAction.DELETE -> {
                    fileItem?.let {
                        presentDeleteAttach(fileItem.attachItem)
                        reload()
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Writes the chosen symbol's value into the layer's category field with a reload. Nothing
     * happens without a layer or category field, and a non-Serializable value is written as null.
     */
    private fun applySymbol(symbolModel: SymbolModel) {
        val featureLayer = accessory.featureInfoAccessorySource?.featureInfoSourceFieldContentsSource?.fieldContentsSourceFeatureLayer
        featureLayer?.getCategoryField()?.let { categoryField ->
            applyValue(categoryField, symbolModel.fieldValue as? Serializable, true)
        }
    }

    /**
     * Typing calls this with `needsReload` false, so keystrokes update the source without a reload
     * or a `FIELD_VALUE_DID_CHANGE` broadcast; dialog choices pass true and trigger both.
     */
    private fun applyValue(field: Field, value: Serializable?, needsReload: Boolean) {
        accessory.featureInfoAccessorySource?.featureInfoSourceFieldContentsSource?.fieldContentsSourceSetValue(field, value)
        if (needsReload) {
            reload()
            Notifications.FIELD_VALUE_DID_CHANGE().send(field.name)
        }
    }

    /**
     * The toast reads "<value_copied text>: <coordinates>", and the event is logged only after the
     * interactor returns text and an activity exists.
     */
    private fun presentCopyCoordinates(text: String) {
        val coordinates = interactor?.featureInfoInteractorCopyCoordinatesText(text) ?: return
        val activity = accessory.activity ?: return
        router?.featureInfoRouterPresentToast(activity, activity.getString(R.string.value_copied) + ": " + coordinates)
        CMBasic.logEvent("identify_feature_copy_coordinate")
    }

    /**
     * The grid is shown only when the activity, source and a non-empty symbols list all exist.
     */
    override fun featureInfoViewSymbolDidTap() {
        val activity = accessory.activity ?: return
        val source = accessory.featureInfoAccessorySource ?: return
        val symbolsList = source.featureInfoSourceSymbolsList ?: return
        if (symbolsList.isEmpty()) return

        router?.featureInfoRouterPresentSymbolsGrid(activity, symbolsList) { applySymbol(it) }
    }

    /**
     * Set once the QR input is presented and cleared when a QR result arrives; while set, field
     * clicks are ignored.
     */
    private var _qrDidStart = false

    /**
     * Runs in this order: guards; panel expansion; repeat-tap check; clearing the old focus with a
     * reload; then either a choice list from the field's tuples or an editor chosen by field type.
     */
    override fun featureInfoViewFieldContentDidClick(fieldContent: FieldContent, textView: FeatureInfoEditText) {
        if (_qrDidStart) return
        val activity = accessory.activity ?: return
        val source = accessory.featureInfoAccessorySource ?: return
        val contentSource = source.featureInfoSourceFieldContentsSource ?: return
        if (fieldContent.mode != IFieldContentsSource.Mode.EDIT) return
        val field = fieldContent.field
        val featureLayer = contentSource.fieldContentsSourceFeatureLayer
        // Nullable fields other than the subtype field may also be set to an empty value
        val isNullableField =
            field.isNullable && field.name != featureLayer?.featureClass?.subtypeField
        // A non-editable field is skipped only when it also counts as nullable; a non-editable
        // non-nullable field continues.
        if (!fieldContent.isEditable && isNullableField) return

        // Read before expanding, because it later selects the focus delay.
        val panelState = panelHelper?.panelState
        if (panelState != SlidingUpPanelLayout.PanelState.EXPANDED) {
            // The one-shot expansion block only posts a return to the default listener, so the
            // expansion started here does not clear focus or reload.
            updateSlideListener{
                Handler(Looper.getMainLooper()).post {
                    updateSlideListener(null)
                }
            }
            panelHelper?.expand()
        }

        val focusedView = _focusedView?.get()
        // A second tap on the view that is already focused does nothing.
        if (focusedView == textView && textView.isFocused) return

        clearFocus(focusedView)
        reload()

        val fieldContentName = fieldContent.field.name

        featureLayer?.let {
            // When the field has a tuple list, a choice dialog replaces type-specific editing and
            // the method returns. Nullable fields get an empty-valued "no data" entry at index 0.
            val tupleList = PossibleTuple.getTuples(field, contentSource.fieldContentsSourceSubtypeCode, featureLayer)
            tupleList?.tupleList?.let { tuples ->
                val predefinedTuples = if (isNullableField) {
                    tuples.toMutableList().apply {
                        add(0, PossibleTuple(
                            "",
                            "",
                            ADE.getString(R.string.no_data_field_value)
                        ))
                    }
                } else tuples
                router?.featureInfoRouterPresentPossibleValues(activity, ADE.getString(R.string.header_choose_value), predefinedTuples) {
                    applyValue(field, it as? Serializable, true)
                }
                return
            }
        }
        if (fieldContentName == GeometryParams.FIELD_Z.name) {
            CMBasic.logEvent("identify_feature_set_z_coord")
        }

        // Unlisted field types fall through to `else` and get no editor.
        when (field.type) {
            Field.Type.STRING,
            Field.Type.DOUBLE,
            Field.Type.INTEGER,
            Field.Type.BIG_INTEGER,
            Field.Type.SMALL_INTEGER -> {
                // Cancelling first ensures only the latest click's timer focuses a view. The delay
                // is 300 ms when the panel was already expanded and 800 ms otherwise.
                _keyboardTimer?.cancel()
                _keyboardTimer = Timer()
                // Wait for the panel to expand before focusing the text field
                _keyboardTimer?.schedule(object : TimerTask() {
                    override fun run() {
                        // `TimerTask.run` executes on the timer's own thread, so view work is
                        // posted to the main looper.
                        Handler(Looper.getMainLooper()).post {
                            _focusedView = WeakReference(textView)
                            // Shows the current value as text, or an empty string when the value
                            // is null.
                            textView.setText(accessory.featureInfoAccessorySource?.featureInfoSourceFieldContentsSource?.fieldContentsSourceGetValue(field)?.toString() ?: "")
                            textView.setTextColor(ADE.getColor(R.color.feature_creation_text_color))
                            textView.changeFocus(field.type)
                            activity.keyboardUtils?.show()

                            // Marks the matching content entry, found by field name, as focused.
                            view?.get()?.featureInfoViewContent?.find(fieldContentName)?.focused = true
                        }
                    }
                }, if (panelState == SlidingUpPanelLayout.PanelState.EXPANDED) 300L else 800L)
            }
            Field.Type.DATE -> {
                // A stored value that is not a `Calendar` is passed as null; the field's
                // nullability is passed to the picker as well.
                val date = contentSource.fieldContentsSourceGetValue(field) as? Calendar
                router?.featureInfoRouterPresentDateTime(activity, date, field.isNullable) {
                    applyValue(field, it, true)
                }
            }
            Field.Type.BOOLEAN -> {
                // The two entries carry Boolean values, so `as? Serializable` in the callback
                // keeps them.
                val tuples = mutableListOf<PossibleTuple>()
                tuples.add(PossibleTuple(true, "true", "true"))
                tuples.add(PossibleTuple(false, "false", "false"))
                router?.featureInfoRouterPresentPossibleValues(activity, ADE.getString(R.string.header_choose_value), tuples) {
                    applyValue(field, it as? Serializable, true)
                }
            }
            else -> {
                return
            }
        }
    }

    /**
     * A null field is ignored.
     */
    override fun featureInfoViewTextDidChange(field: Field?, text: String?) {
        applyValue(field ?: return, text, false)
    }

    /**
     * Hides the keyboard, drops the focus, reloads and forgets the focused view; the QR button
     * repeats the same steps.
     */
    override fun featureInfoViewEnterDidTap(textView: FeatureInfoEditText) {
        accessory.activity?.keyboardUtils?.hide()
        textView.clearFocus()
        clearFocus(textView)
        reload()
        _focusedView = null
    }

    /**
     * Does nothing once the view is gone. File items whose content type contains "audio" get audio
     * actions; other file items get file actions. Images open in the gallery over the non-file
     * items only, e.g. with [img0, file, img1] a tap on img1 opens index 1 of [img0, img1].
     */
    override fun featureInfoViewAttachmentsItemDidClick(item: ImageItem) {
        val list = view?.get()?.featureInfoViewAttachmentsData ?: return
        if (item is UIFileAttachmentsItem) {
            val contentType = item.fileItem.contentType
            if (contentType?.contains("audio") == true) {
                presentAudioAttachment(item)
            } else {
                presentFileAttachment(item)
            }
        } else {
            val items = list.filterNot { it is UIFileAttachmentsItem }
            accessory.showImages(
                items,
                items.indexOf(item),
                accessory.featureInfoAccessoryIsSupportDeleteAttach
            )
        }
    }

    override fun featureInfoViewMenuItemDidClick(item: MenuItem) {
        when (item) {
            // The chooser feeds the picked item back into this method, so each attach option below
            // is reached through it.
            MenuItem.AddAttachments -> {
                val activity = accessory.activity ?: return
                router?.featureInfoRoutePresentChooseMenuItem(activity, ADE.getString(item.textRID), arrayListOf(MenuItem.AttachByCamera, MenuItem.AttachByMic, MenuItem.AttachByGallery, MenuItem.AttachByFile)
                ) { featureInfoViewMenuItemDidClick(it) }
            }
            MenuItem.AttachByCamera -> {
                CMBasic.logEvent("identify_feature_add_attach_photo_video")
                // Only the camera option passes camera settings with the accessory's location;
                // gallery passes null, and the file option also widens the type to
                // `FileType.ANY()`.
                val tuple = DECameraSettings.DevelopedModule(accessory.location)
                CMBasic.openMediaPicker(
                    accessory.activity,
                    tuple,
                    FileType.MEDIA()
                ) { success, error ->
                    if (error != null) {
                        accessory.dialogsController?.showInfo(
                            Message(
                                R.string.header_sorry,
                                error
                            )
                        )
                    } else if (success != null) {
                        // Picked items create attachments only when an attachments provider
                        // exists; otherwise the selection is dropped.
                        accessory.featureInfoAccessorySource?.featureInfoSourceAttachmentsProvider?.let {
                            handleAttachCreation(success.items.map { it.fileInput }, it)
                        }
                    }
                }
            }
            MenuItem.AttachByGallery -> {
                CMBasic.logEvent("identify_feature_add_attach_gallery")
                CMBasic.openMediaPicker(
                    accessory.activity,
                    null,
                    FileType.MEDIA()
                ) { success, error ->
                    if (error != null) {
                        accessory.dialogsController?.showInfo(
                            Message(
                                R.string.header_sorry,
                                error
                            )
                        )
                    } else if (success != null) {
                        accessory.featureInfoAccessorySource?.featureInfoSourceAttachmentsProvider?.let {
                            handleAttachCreation(success.items.map { it.fileInput }, it)
                        }
                    }
                }
            }
            MenuItem.AttachByFile -> {
                CMBasic.logEvent("identify_feature_add_attach_file")
                CMBasic.openMediaPicker(
                    accessory.activity,
                    null,
                    FileType.ANY()
                ) { success, error ->
                    if (error != null) {
                        accessory.dialogsController?.showInfo(
                            Message(
                                R.string.header_sorry,
                                error
                            )
                        )
                    } else if (success != null) {
                        accessory.featureInfoAccessorySource?.featureInfoSourceAttachmentsProvider?.let {
                            handleAttachCreation(success.items.map { it.fileInput }, it)
                        }
                    }
                }
            }
            MenuItem.AttachByMic -> {
                val activity = accessory.activity ?: return
                // Returns before logging when no fragment manager is available.
                val fileManager = activity.supportFragmentManager ?: return

                CMBasic.logEvent("identify_feature_add_attach_audio")

                val provider = AudioResourceProvider(
                    R.string.audio_add_title,
                    R.string.menu_btn_add,
                    R.string.dlg_btn_cancel,
                    R.string.audio_delete_dlg_title,
                    R.string.audio_delete_dlg_message,
                    R.string.menu_btn_delete,
                    R.string.dlg_btn_cancel,
                    SimpleIconName.img_editing_attach_audio_mic_blue.dialog(IconStyle.MARKED),
                    SimpleIconName.img_editing_attach_audio_mic_blue.dialog(IconStyle.DISABLED),
                    SimpleIconName.img_editing_attach_audio_mic_blue.dialog(IconStyle.ATTENTION),
                    SimpleIconName.img_editing_attach_audio_pause.dialog(IconStyle.MARKED),
                    SimpleIconName.img_editing_attach_audio_play_blue.dialog(IconStyle.MARKED),
                    SimpleIconName.img_editing_attach_audio_play_blue.dialog(IconStyle.DISABLED),
                    SimpleIconName.img_action_delete.dialog(IconStyle.MARKED),
                    SimpleIconName.img_action_delete.dialog(IconStyle.DISABLED)
                )
                // Recorder mode starts with no file.
                val initialData = InitialData(AudioContract.AudioMode.RecorderAndPlayerMode, provider, null)
                val builder = AudioBuilder(initialData)
                val audioFragment = builder.createView()
                builder.setOnCompleteActions { result, parent ->
                    when (result) {
                        is AudioContract.AudioResult.Success -> {
                            // On success the dialog is dismissed and the recording attached only
                            // when a provider exists; without one the dialog stays open.
                            accessory.featureInfoAccessorySource?.featureInfoSourceAttachmentsProvider?.let {
                                parent?.audioViewDismiss()
                                handleAttachCreation(listOf(result.audioFile), it)
                            }
                        }
                        is AudioContract.AudioResult.Failed -> {
                            accessory.dialogsController?.showInfo(
                                Message(
                                    R.string.header_sorry,
                                    getAudioErrorMsg(result.errorType)
                                )
                            )
                            // Failure shows the mapped message and then dismisses the fragment.
                            audioFragment.dismissDialog()
                        }
                        else -> {
                        }
                    }
                }
                audioFragment.showDialog(fileManager)
            }
            MenuItem.ZoomTo -> {
                // Does nothing without geometry; the scale range may be null and is passed as is.
                val geometry = accessory.featureInfoAccessorySource?.featureInfoSourceGeometry ?: return
                val scaleRange = accessory.featureInfoAccessorySource?.scaleRange
                Notifications.ACTION_ZOOM().send(Notifications.ACTION_ZOOM.Info(CameraInput(geometry, scaleRange)))
            }
            else -> {
                return
            }
        }
    }

    override fun featureInfoViewCoordinatesDidClick() {
        // Uses `featureInfoSourceGetCoordinates()`, while resume sets coordinates for the main
        // WKID.
        view?.get()?.featureInfoViewSetCoordinates(accessory.featureInfoAccessorySource?.featureInfoSourceGetCoordinates())
        CMBasic.logEvent("identify_feature_change_coords")
    }

    override fun featureInfoViewCoordinatesShareDidClick(text: String?) {
        // Shares only when an initial geo point exists and `text` is non-null.
        accessory.featureInfoAccessorySource?.featureInfoSourceGetInitialGeoPoint()?.let {
            accessory.featureInfoAccessoryShareCoordinates(text ?: return, it)
        }
    }

    override fun featureInfoViewCoordinatesDidLongClick(textView: TextView?) {
        presentCopyCoordinates(textView?.text?.toString() ?: return)
    }

    /**
     * Tears down focus like Enter. If `field` is null the method returns before presenting the QR
     * input, so the flag stays unset.
     */
    override fun featureInfoViewHandlerQRButtonDidClick(textView: FeatureInfoEditText, field: Field?) {
        val activity = accessory.activity ?: return
        activity.keyboardUtils?.hide()
        textView.clearFocus()
        clearFocus(textView)
        reload()
        _focusedView = null
        router?.featureInfoRouterPresentQRInput(activity, field ?: return)
        _qrDidStart = true
    }

    /**
     * Unregisters the panel listener, cancels any pending focus timer and deletes the temporary
     * audio copy.
     */
    override fun featureInfoInputOnDestroy() {
        _slideListener?.let { listener ->
            panelHelper?.removeSlideListener(listener)
        }
        _keyboardTimer?.cancel()
        _keyboardTimer = null
        _audioTmpFile?.delete()
        _audioTmpFile = null
    }

    override fun featureInfoInputOnResume() {
        // Without the feature-info activity the coordinates are left unchanged.
        if (accessory.featureInfoAccessoryActivity == null) return
        // Initial coordinates are requested in the main WKID from the coordinate settings.
        val mainWKID = CMBasic.settings.coordinatesSystem.mainWKID
        val initialCoordinates = accessory.featureInfoAccessorySource?.featureInfoSourceGetInitialCoordinates(mainWKID)
        view?.get()?.featureInfoViewSetCoordinates(initialCoordinates)
    }

    override fun featureInfoInputOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only successful results that carry data are handled, and only while an attachments
        // provider exists.
        if (resultCode != Activity.RESULT_OK) return
        data ?: return

        accessory.featureInfoAccessorySource?.featureInfoSourceAttachmentsProvider?.let {
            // Attachments deleted in the gallery screen
            if (requestCode == 16) {
                // The deleted items come from the result's extra; a missing or non-list extra ends
                // handling without a reload.
                val deletedImages = data.getSerializableExtra("GalleryActivity.key_deleted_images") as? List<AttachItem> ?: return
                interactor?.featureInfoInteractorDeleteAttachments(deletedImages)
                reload()
            }
        }
    }

    override fun featureInfoInputOnQRDidReceive(qrResult: QRResult) {
        // Cleared before the result is inspected, so every outcome re-enables field clicks.
        _qrDidStart = false
        val qrFeatureInfoData = when (qrResult) {
            is QRResult.Success -> {
                qrResult.data
            }
            is QRResult.Failure -> {
                return
            }
            is QRResult.CameraPermissionNotGranted -> {
                // The permission message has an empty body.
                accessory.dialogsController?.showInfo(Message(R.string.msg_no_camera_permission,""))
                return
            }
        }
        val fieldContentsSource = accessory.featureInfoAccessorySource?.featureInfoSourceFieldContentsSource ?: return
        // The target field is found by the name carried in the QR data; an unknown name ends
        // handling silently.
        val field = fieldContentsSource.fieldContentsSourceFields.find { it.name == qrFeatureInfoData.fieldName } ?: return

        // Content that fails the filter for the field's type is not written; a toast is shown
        // instead when an activity exists.
        if (!FieldUtils.Filter(field.type).check(qrFeatureInfoData.content).success) {
            val activity = accessory.activity ?: return
            router?.featureInfoRouterPresentToast(activity, ADE.getString(R.string.feature_info_invalid_text_for_number_field))
            return
        }
        // Valid content is applied with a reload and change broadcast, like other dialog choices.
        applyValue(field, qrFeatureInfoData.content, true)
    }
}
