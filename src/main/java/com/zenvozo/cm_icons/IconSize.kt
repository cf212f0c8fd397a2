package com.zenvozo.cm_icons

import com.zenvozo.carrymap.controls.DEImageSource

/** Предопределенные размеры изображений в миллиметрах. Если нужно, то можно добавлять новые. */
enum class IconSize(val mm: Double) {
    /** Иконки на основной карте и их нижние подложки.
     * Некоторые иконки подгоняются под фон кнопки
     * @see createImageLayer */
    MAP_BUTTON(7.5),

    /** Иконка в более компактных меню */
    LINE_MENU(7.5),

    /** Размеры иконки можно подогнать под компактную кнопку */
    BUBBLE_CLOSE(9.0),

    /** Это размеры иконок маленьких кнопок, но которые далеко не всегда кнопки, а еще и квадратные */
    CELL(6.0),

    /** Размеры иконки отмены загрузки */
    CANCEL_DOWNLOAD(5.5),

    /** Размеры иконки кнопки редактирования заголовка  */
    EDIT_PROJECT_NAME(5.0),

    /** Размеры стрелки */
    ARROW(4.0),

    /** Иконки в диалогах и в заголовках окон.  */
    DIALOG(7.5),

    /** Обычно такие в заголовках и всяких мелких кнопках */
    ACTION(6.0),

    /** Иконки слева и справа на строке состояния, а также иконки в кнопке "Еще" */
    SYSTEM_BAR(6.0),

    /** Размеры иконок всплывающего меню */
    CALLOUT_MENU(6.0),

    /** Размеры иконок для вкладки Легенда */
    LEGEND(6.0),

    /** Размеры значка, указвающего наличие вложений  */
    ATTACH_PREVIEW(15.0);

    /**
     * This is recomputed through DEImageSource.mmToPx on every read and never cached. Sizes that
     * share a value in mm, such as 7.5 for MAP_BUTTON, LINE_MENU and DIALOG, give the same pixels.
     */
    val px: Int get() = DEImageSource.mmToPx(mm)
}
