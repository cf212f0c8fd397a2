package com.zenvozo.cm_dialog;

/**
 * Item of ChooseTypeDialog. getName() supplies the button label, and the object itself is returned
 * as the selection.
 */
public interface Type {

    /**
     * Возвращает отображаемое имя для кнопки диалога.
     * @return имя для кнопки диалога.
     */
    String getName();
}
