/*
 * Holds the configuration the library screens read: item factories, the tab for a first session,
 * the gallery scanner class, and the builders for presenters and item actions.
 */
package com.zenvozo.cm_library

import com.zenvozo.carrymap.controls.core.action.ActionsFactory
import com.zenvozo.carrymap.controls.core.explorer2.ItemFactory
import com.zenvozo.carrymap.controls.core.explorer2.item.Item
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.cm_catalog.CatalogFragment

class CMLibrary<S>(
        val mainFactory: ItemFactory,
        val addFactory: ItemFactory,
        val galleryFactory: ItemFactory,
        val gpkgFactory: (Geometry.Type) -> ItemFactory,
        val firstSessionTab: CatalogType,
        val galleryScannerClazz: Class<S>,
        val presenterCreation: (ItemsFragment, CatalogItemsData) -> CatalogItemsPresenter,
        val itemActions: (CatalogFragment) -> ActionsFactory<Item>,
        val menuTransparentLogoRID: Int

) where S : BasicGalleryScanner {

    companion object {
        /**
         * Must be assigned before readers such as presentLastOpenedTab or onDeleteItem run;
         * reading it earlier throws UninitializedPropertyAccessException.
         */
        lateinit var shared: CMLibrary<*>
    }
}
