package com.zenvozo.cm_track_journal

/**
 * EMPTY_LIST differs from NONE: there are no items to select.
 */
enum class CheckedItemsState {
    //всё выбрано, некоторые выбраны, ничего не выбрано, список пуст
    ALL, SOME, NONE, EMPTY_LIST
}
