package com.zenvozo.cm_icons

/** Если CUSTOM, то цвета контура и фона задаются явно.
 * Все остальные - это семантические имена различных кнопок. Задают цвета прорисовки контура и фона */
sealed class IconStyle {
    /** Прорисовка контура цвета [CONTROL] на фиоте цвета [CONTROL BASE]  */
    object CONTROL : IconStyle()

    /** Прорисовка контура цвета [MARKED] на фиоте цвета [MARKED] */
    object MARKED : IconStyle()

    /** Прорисовка контура цвета [ATTENTION] на фиоте цвета [ATTENTION BASE] */
    object ATTENTION : IconStyle()

    /** Прорисовка контура цвета [DISABLED] на фиоте цвета [CONTROL BASE] */
    object DISABLED : IconStyle()

    /** Прорисовка контура исожным цветом (см SVG) на фиоте цвета [CONTROL BASE] */
    object NATIVE : IconStyle()

    /** Произвольные цвета контура и фона */
    class CUSTOM(val foregroundColor: Int, val backgroundColor: Int) :
        IconStyle()
}
