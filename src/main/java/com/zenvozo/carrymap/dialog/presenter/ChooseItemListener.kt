package com.zenvozo.carrymap.dialog.presenter

interface ChooseItemListener {
    /**
     * item is the chosen ChooseItem's type.
     */
    fun onItemSelected(item: Any)
}
