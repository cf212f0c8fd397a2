package com.zenvozo.cm_icons

import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity

import com.zenvozo.carrymap.controls.DEImageSource

interface IconName {

    val rawId : Int

    /**
     * This is declared as a val, but implementations may override it as a var, as CustomIconName
     * does.
     */
    val shouldBeAdjustForMapButton : Boolean
}

/** Создает SVG-изображение иконки.
 *  @param style желаемый стиль [IconStyle]
 *  @param size требуемый размер [IconSize]
 *  @param colors набор цветов для стандартных стилей
 *  @param angle угол в градусах, на который поворачиваем иконку. Null - без поворота
 *  */
internal fun createImageLayer(
    name: IconName,
    style: IconStyle,
    size: IconSize,
    colors: Colors,
    angle: Double?
): DEImageSource.SVG {

    // Выбираем цвет контура иконки. Для NATIVE цвет не задается,
    // и иконка рисуется в ее нативном цвете
    val iconTint = when (style) {
        is IconStyle.CONTROL -> colors.foreground.control
        is IconStyle.ATTENTION -> colors.foreground.attention
        is IconStyle.DISABLED -> colors.foreground.disabled
        is IconStyle.MARKED -> colors.foreground.marked
        is IconStyle.NATIVE -> null
        is IconStyle.CUSTOM -> style.foregroundColor
    }

    // The flag decides the path below. Both branches load the same SVG and differ only in the size
    // in millimetres passed on.
    val rawId = name.rawId

    // Иконки основной карты масштабируются относительно фона кнопки карты
    if (name.shouldBeAdjustForMapButton) {
        // размер эталонной иконки с кнопкой
        val mapFrameImage = DEImageSource.createSvg(R.raw.img_map_button_back)
        // Only the frame's bounds are read here. The frame itself is not drawn into this image.
        val mapFrameImageBounds = mapFrameImage.boundRect
        // The frame's shorter side is compared with the icon's longer side, so a non-square icon
        // is fitted by its longest side.
        val frameMinSize = Math.min(mapFrameImageBounds.width(), mapFrameImageBounds.height())

        val currentImage = DEImageSource.createSvg(rawId)
        val currentImageBounds = currentImage.boundRect
        val currentMaxImageSize = Math.max(currentImageBounds.width(), currentImageBounds.height())

        // Коэффициент, на который нужно растянуть текущую иконку: больший размер иконки / меньший размер фона
        val adjustM = currentMaxImageSize / frameMinSize
        // For example, an icon twice the frame's side at MAP_BUTTON gives 2 × 7.5 = 15 mm. An icon
        // as large as the frame keeps size.mm unchanged.
        val adjustSize = adjustM * size.mm

        // The requested size is treated as the size of the button frame, not of the icon, so the
        // result can be smaller or larger than size.mm.
        return DEImageSource.SVG(currentImage, adjustSize, iconTint, angle)
    } else {
        val currentImage = DEImageSource.createSvg(rawId)
        // Non-map icons are drawn at exactly size.mm.
        return DEImageSource.SVG(currentImage, size.mm, iconTint, angle)
    }
}

/** Создает кнопку основной карты с данной иконкой в цветах стиля [style] */
internal fun createMapButton(
    image: MapIconName,
    style: IconStyle
): Drawable {
    // This always uses Colors.default. Unlike createImageLayer, it takes no colors argument.
    val colors = Colors.default
    val rawId = image.rawId
    // No branch passes haloColor, so buttons built here never get a halo layer.
    return when (style) {
        is IconStyle.CONTROL -> createMapButton(rawId, colors.foreground.control, colors.background.base)
        is IconStyle.ATTENTION -> createMapButton(rawId, colors.foreground.attention, colors.background.attention)
        is IconStyle.DISABLED -> createMapButton(rawId, colors.foreground.disabled, colors.background.base)
        is IconStyle.MARKED -> createMapButton(rawId, colors.foreground.marked, colors.background.marked)
        is IconStyle.NATIVE -> createMapButton(rawId, null, colors.background.base)
        is IconStyle.CUSTOM -> createMapButton(rawId, style.foregroundColor, style.backgroundColor)
    }
}

/** Создает новую иконку (в виде многослойного LayerDrawable) для кнопки основной карты:
 * фон, рамка, ореол (если задан) и сама иконка.
 * @param foregroundRawResId идентификатор изображения иконки
 * @param foregroundColor цвет контура иконки. Null - нативный цвет
 * @param backColor цвет фона кнопки
 * @param haloColor цвет ореола. Null - без ореола
 * */
internal fun createMapButton(
    foregroundRawResId: Int,
    foregroundColor: Int?,
    backColor: Int,
    haloColor: Int? = null
): Drawable {
    // The button is drawn at the fixed MAP_BUTTON size, whatever size the icon would get
    // elsewhere.
    val buttonSize = IconSize.MAP_BUTTON
    val buttonSizeMm = buttonSize.mm
    val buttonSizePx = buttonSize.px

    val buttonRawRes = DEImageSource.createSvg(R.raw.img_map_button_back)

    // LayerDrawable draws in list order, so this order sets the stacking: background, border,
    // optional halo, then the icon on top.
    val layers = arrayListOf<Drawable>()
    layers.add(DEImageSource.SVG(buttonRawRes, buttonSizeMm, backColor).toDrawable(buttonSizePx))
    // A null tint keeps the border in its own SVG colours.
    layers.add(
        DEImageSource.SVG(DEImageSource.createSvg(R.raw.img_map_button_border), buttonSizeMm, null)
            .toDrawable(buttonSizePx)
    )

    // Because the halo is optional, the icon's index is 2 or 3. That is why it is addressed below
    // as layers.size - 1.
    if (haloColor != null) {
        layers.add(
            DEImageSource.SVG(DEImageSource.createSvg(R.raw.img_map_button_halo), buttonSizeMm, haloColor)
                .toDrawable(buttonSizePx)
        )
    }

    val currentImage = DEImageSource.createSvg(foregroundRawResId)

    // The icon must stay the last layer, or the resizing and centring below would apply to another
    // layer.
    layers.add(
        DEImageSource.SVG(currentImage, buttonSizeMm, foregroundColor)
            .toDrawable(buttonSizePx)
    )

    val result = LayerDrawable(layers.toTypedArray<Drawable>())

    // Последний слой (иконку) масштабируем относительно фона кнопки и центрируем
    val frameSize = buttonRawRes.boundRect
    val frameMinSize = Math.min(frameSize.width(), frameSize.height())
    val currentImageBounds = currentImage.boundRect
    val currentMaxImageSize = Math.max(currentImageBounds.width(), currentImageBounds.height())
    // This uses the same ratio as in createImageLayer: the icon's longer side over the frame's
    // shorter side, times 7.5 mm.
    val adjustedSize = currentMaxImageSize / frameMinSize * buttonSize.mm
    val adjustedSizePx = DEImageSource.mmToPx(adjustedSize)

    // Only the icon layer gets an explicit size. The other layers keep the full bounds of the
    // drawable.
    result.setLayerSize(layers.size - 1, adjustedSizePx, adjustedSizePx)
    // Centring keeps an icon smaller than the frame in the middle of the button instead of at the
    // top-left.
    result.setLayerGravity(layers.size - 1, Gravity.CENTER)

    return result
}


/** Создает новое изображение иконки.
 *  @param style желаемый стиль [IconStyle], либо [IconStyle.CUSTOM], либо одна из стандартных цветовых,
 *  в зависимости от целевой поверхности размещения
 *  @param size требуемый размер [IconSize]
 *  @param angle угол в градусах, на который поворачиваем иконку. Null - без поворота
 *  */
internal fun createImage(
    name: IconName,
    style: IconStyle,
    size: IconSize,
    angle: Double? = null
): Drawable = createImageLayer(name, style, size, Colors.default, angle).toDrawable(size.px)
