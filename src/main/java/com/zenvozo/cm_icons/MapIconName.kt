/*
 * Ties each map-screen icon to its raw resource and turns it into Drawables of fixed physical
 * sizes. Each helper picks an IconSize, uses IconStyle.CONTROL when no style is passed, and hands
 * the constant to createImage, createMapButton or createImageLayer. Only coordinates_bar chooses
 * its path by constant.
 */
package com.zenvozo.cm_icons

import android.graphics.drawable.Drawable

/**
 * rawId is the R.raw resource supplied by each constant and exposed through IconName.
 */
enum class MapIconName(override val rawId: Int) : IconName {

    img_map_button_back(R.raw.img_map_button_back),

    img_map_add_feature_menu_camera(R.raw.img_map_add_feature_menu_camera),
    img_map_add_feature_menu_line(R.raw.img_map_add_feature_menu_line),
    img_map_add_feature_menu_point(R.raw.img_map_add_feature_menu_point),
    img_map_add_feature_menu_polygon(R.raw.img_map_add_feature_menu_polygon),
    img_map_add_feature(R.raw.img_map_add_feature),
    img_map_compass(R.raw.img_map_compass),
    img_map_dots_menu(R.raw.img_map_dots_menu),
    img_map_dots_menu_bookmark(R.raw.img_map_dots_menu_bookmark),
    img_map_dots_menu_print(R.raw.img_map_dots_menu_print),
    img_map_graphic_notes_menu_arrow(R.raw.img_map_graphic_notes_menu_arrow),
    img_map_graphic_notes_menu_freehand(R.raw.img_map_graphic_notes_menu_freehand),
    img_map_graphic_notes_menu_text(R.raw.img_map_graphic_notes_menu_text),
    img_map_graphic_notes(R.raw.img_map_graphic_notes),
    img_map_hamburger_menu(R.raw.img_map_hamburger_menu),
    img_map_location(R.raw.img_map_location),
    img_map_measure_active_area(R.raw.img_map_measure_active_area),
    img_map_measure_active_azimuth(R.raw.img_map_measure_active_azimuth),
    img_map_measure_active_length(R.raw.img_map_measure_active_length),
    img_map_measure_active_radius(R.raw.img_map_measure_active_radius),
    img_map_measure(R.raw.img_map_measure),
    img_map_track_line(R.raw.img_map_track_line),
    img_map_track_menu_line(R.raw.img_map_track_menu_line),
    img_map_track_menu_polygon(R.raw.img_map_track_menu_polygon),
    img_map_track_polygon(R.raw.img_map_track_polygon),
    img_map_zoom_in(R.raw.img_map_zoom_in),
    img_map_zoom_out(R.raw.img_map_zoom_out),
    img_action_share(R.raw.img_action_share),
    img_search_button(R.raw.img_search_button),
    img_search_location(R.raw.img_search_location)

    /**
     * The semicolon closes the constant list; Kotlin requires it because the enum declares members
     * after it.
     */
    ;

    /**
     * The getter returns true for every constant here, while SimpleIconName and SpecificIconName
     * return false, so this flag sets map icons apart among the IconName enums shown.
     */
    override val shouldBeAdjustForMapButton: Boolean get() = true

    /** Кнопка основной карты */
    fun map_button(style: IconStyle): Drawable = createMapButton(this, style)

    /** Картинка на основной кнопке */
    fun map_image(style: IconStyle): Drawable =
        createImage(this, style, IconSize.MAP_BUTTON)

    /** Картинка на плоской кнопке */
    fun coordinates_bar(): Drawable = coordinates_bar(IconStyle.CONTROL)
    /**
     * The size depends on the constant: img_action_share uses CALLOUT_MENU (6.0 mm) and all other
     * entries use MAP_BUTTON (7.5 mm). img_search_location alone goes through createImageLayer at
     * MAP_BUTTON size with Colors.default. That layer is then turned into a Drawable with
     * IconSize.CELL.px, which is 6.0 mm converted to pixels.
     */
    fun coordinates_bar(style: IconStyle): Drawable =
        when (this) {
            img_action_share ->
                createImage(this, style, IconSize.CALLOUT_MENU)
            img_search_location ->
                createImageLayer(this, style, IconSize.MAP_BUTTON, Colors.default, null).toDrawable(IconSize.CELL.px)
            else ->
                createImage(this, style, IconSize.MAP_BUTTON)
        }

    /** Картинка в ячейке */
    fun cell(): Drawable = cell(IconStyle.CONTROL)
    /**
     * Cell icons use 6.0 mm, smaller than the 7.5 mm used by line_menu and map_image.
     */
    fun cell(style: IconStyle): Drawable = createImage(this, style, IconSize.CELL)

    /** Картинка в строке меню */
    fun line_menu(): Drawable = line_menu(IconStyle.CONTROL)
    /**
     * LINE_MENU and MAP_BUTTON are both 7.5 mm, so a line-menu icon currently gets the same size
     * as a map image.
     */
    fun line_menu(style: IconStyle): Drawable = createImage(this, style, IconSize.LINE_MENU)

    /** Картинка в кнопке */
    fun action(): Drawable = createImage(this, IconStyle.CONTROL, IconSize.ACTION)

    /////////// Всплывающее меню
    fun callout_menu(): Drawable = createImage(this, IconStyle.CONTROL, IconSize.CALLOUT_MENU)
}
