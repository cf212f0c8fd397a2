package com.zenvozo.carrymap.dialog.model

/**
 * One choice in a ChooseItemDialog: the text shown and the value handed back when it is chosen.
 */
data class ChooseItem(val name: String, val type: Any)
