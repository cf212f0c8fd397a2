/*
 * Ties general icons to raw resources and builds Drawables from them at fixed physical sizes. Each
 * helper fixes an IconSize, usually with IconStyle.CONTROL as the style or default, and passes the
 * enum constant to createImage. map_button_from_simple is the exception: it passes the bare rawId
 * and explicit colors to a createMapButton overload. The shouldBeAdjustForMapButton getter returns
 * false for every constant.
 */
package com.zenvozo.cm_icons

import android.graphics.drawable.Drawable

/** Иконки, которые не подгоняются под фон кнопки основной карты */
enum class SimpleIconName(override val rawId: Int) : IconName {

    img_account_logout(R.raw.img_account_logout),
    img_action_context_menu(R.raw.img_action_context_menu),
    img_action_copy(R.raw.img_action_copy),
    img_action_delete(R.raw.img_action_delete),
    img_action_info(R.raw.img_action_info),
    img_action_more_close(R.raw.img_action_more_close),
    img_action_more_show(R.raw.img_action_more_show),
    img_action_rename(R.raw.img_action_rename),
    img_action_select(R.raw.img_action_select),
    img_action_zoom(R.raw.img_action_zoom),
    img_arrow(R.raw.img_arrow),
    img_attachments_audio(R.raw.img_attachments_audio),
    img_attachments_doc(R.raw.img_attachments_doc),
    img_attachments_docx(R.raw.img_attachments_docx),
    img_attachments_file(R.raw.img_attachments_file),
    img_attachments_pdf(R.raw.img_attachments_pdf),
    img_attachments_txt(R.raw.img_attachments_txt),
    img_attachments_video(R.raw.img_attachments_video),
    img_attachments_xls(R.raw.img_attachments_xls),
    img_attachments_xlsx(R.raw.img_attachments_xlsx),
    img_bookmarks_on(R.raw.img_bookmarks_on),
    img_bookmarks_show_all(R.raw.img_bookmarks_show_all),
    img_bookmarks_show_available(R.raw.img_bookmarks_show_available),
    img_catalog_action_download(R.raw.img_catalog_action_download),
    img_catalog_action_downloaded(R.raw.img_catalog_action_downloaded),
    img_catalog_action_ordermap(R.raw.img_catalog_action_ordermap),
    img_catalog_action_refresh(R.raw.img_catalog_action_refresh),
    img_catalog_lock_device(R.raw.img_catalog_lock_device),
    img_catalog_lock_expired(R.raw.img_catalog_lock_expired),
    img_catalog_lock_password_open(R.raw.img_catalog_lock_password_open),
    img_catalog_lock_password(R.raw.img_catalog_lock_password),
    img_catalog_selection(R.raw.img_catalog_selection),
    img_checkbox_on(R.raw.img_checkbox_on),
    img_datetime_dlg_calendar(R.raw.img_datetime_dlg_calendar),
    img_datetime_dlg_clock(R.raw.img_datetime_dlg_clock),
    img_editing_attach_audio_mic_blue(R.raw.img_editing_attach_audio_mic_blue),
    img_editing_attach_audio_pause(R.raw.img_editing_attach_audio_pause),
    img_editing_attach_audio_play_blue(R.raw.img_editing_attach_audio_play_blue),
    img_editing_menu_attach(R.raw.img_editing_menu_attach),
    img_editing_menu_attach_file(R.raw.img_editing_menu_attach_file),
    img_editing_menu_attach_gallery(R.raw.img_editing_menu_attach_gallery),
    img_editing_menu_change(R.raw.img_editing_menu_change),
    img_editing_menu_clear(R.raw.img_editing_menu_clear),
    img_editing_menu_mic(R.raw.img_editing_menu_mic),
    img_identify_info_qr_code(R.raw.img_identify_info_qr_code),
    img_identify_menu_navigate(R.raw.img_identify_menu_navigate),
    img_identify_menu_show_all_objects(R.raw.img_identify_menu_show_all_objects),
    img_layers_list_add(R.raw.img_layers_list_add),
    img_layers_list_create(R.raw.img_layers_list_create),
    img_layer_properties_choose_photo(R.raw.img_layer_properties_choose_photo),
    img_legend_graphic_note_symbol_arrow(R.raw.img_legend_graphic_note_symbol_arrow),
    img_legend_graphic_note_symbol_freehand(R.raw.img_legend_graphic_note_symbol_freehand),
    img_legend_graphic_note_symbol_text(R.raw.img_legend_graphic_note_symbol_text),
    img_menu_action_about_map(R.raw.img_menu_action_about_map),
    img_menu_action_clear_layer(R.raw.img_menu_action_clear_layer),
    img_menu_action_layer_properties(R.raw.img_menu_action_layer_properties),
    img_menu_action_legend(R.raw.img_menu_action_legend),
    img_menu_action_remove_layer(R.raw.img_menu_action_remove_layer),
    img_menu_action_reset_layer(R.raw.img_menu_action_reset_layer),
    img_menu_error_layer(R.raw.img_menu_error_layer),
    img_menu_exit(R.raw.img_menu_exit),
    img_menu_help(R.raw.img_menu_help),
    img_menu_my_orders(R.raw.img_menu_my_orders),
    img_menu_print(R.raw.img_menu_print),
    img_menu_settings(R.raw.img_menu_settings),
    img_menu_tracks_log(R.raw.img_menu_tracks_log),
    /**
     * img_warning ends the list with a semicolon, which Kotlin requires because member
     * declarations follow.
     */
    img_warning(R.raw.img_warning);

    /** Картинка на кнопке сообщений */
    fun dialog(style: IconStyle = IconStyle.CONTROL): Drawable = createImage(this, style, IconSize.DIALOG)

    /** Картинка на плоской кнопке. Например верхнем слое */
    fun coordinates_bar(): Drawable = coordinates_bar(IconStyle.CONTROL)
    /**
     * Unlike MapIconName.coordinates_bar, there is no per-constant branch here: every entry is
     * drawn at MAP_BUTTON size, 7.5 mm.
     */
    fun coordinates_bar(style: IconStyle): Drawable = createImage(this, style, IconSize.MAP_BUTTON)

    /**
     * Returns false for all constants, the reverse of MapIconName, whose getter returns true.
     */
    override val shouldBeAdjustForMapButton: Boolean get() = false

    /**
     * Uses ATTACH_PREVIEW, 15.0 mm, the largest value in IconSize, always in CONTROL style.
     */
    fun attach_preview(): Drawable =
        createImage(this, IconStyle.CONTROL, IconSize.ATTACH_PREVIEW)

    /** Картинка в ячейке */
    fun cell(): Drawable =
        cell(IconStyle.CONTROL)

    /**
     * Uses the same 6.0 mm CELL size as MapIconName.cell; the no-argument overload above passes
     * CONTROL.
     */
    fun cell(style: IconStyle): Drawable =
        createImage(this, style, IconSize.CELL)

    /** Картинка в кнопке */
    fun action(): Drawable =
        createImage(this, IconStyle.CONTROL, IconSize.ACTION)

    /////////// Всплывающее меню
    fun callout_menu(): Drawable =
        createImage(this, IconStyle.CONTROL, IconSize.CALLOUT_MENU)

    ////////////////////// Легенда
    fun legend(): Drawable =
        legend(IconStyle.CONTROL)

    /**
     * LEGEND, CALLOUT_MENU, SYSTEM_BAR, ACTION and CELL are all 6.0 mm, so these helpers currently
     * differ only by which IconSize constant they name. Within this enum, changing one of those
     * sizes affects only its own helper.
     */
    fun legend(style: IconStyle): Drawable =
        createImage(this, style, IconSize.LEGEND)

    /** Создает кнопку карты в стиле CONTROL с данной иконкой */
    fun map_button_from_simple(): Drawable {
        // Colors come from Colors.default on each call rather than from an IconStyle. The button
        // therefore uses the control foreground over the base background, matching what the
        // IconStyle.CONTROL doc describes.
        val colors = Colors.default
        // Calls the createMapButton overload that takes a raw id and two colors, unlike
        // MapIconName.map_button, which passes the enum constant and an IconStyle.
        return createMapButton(rawId, colors.foreground.control, colors.background.base)
    }

    //////////////////////// Системный бар
    fun system_bar(): Drawable =
        createImage(this, IconStyle.CONTROL, IconSize.SYSTEM_BAR)

}
