/*
 * Callback reporting whether any items are currently checked after a checkbox change.
 */
package com.zenvozo.cm_catalog

interface CheckBoxListener {

    fun onChecked(hasCheckedItems: Boolean)

}
