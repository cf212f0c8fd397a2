/*
 * Enumerates the actions offered through ChooseMenuItemDialog. Each action supplies an icon
 * drawable and a string resource, and its text is resolved from that resource. Icons come from a
 * getter on each constant, while text goes from textRID through ADE.getString on every read. Text
 * size and wrap width are the same for all entries.
 */
package com.zenvozo.cm_feature_info

import android.graphics.drawable.Drawable

import com.zenvozo.ade.core.ADE
import com.zenvozo.cm_dialog.ChooseMenuItemDialog
import com.zenvozo.cm_icons.MapIconName
import com.zenvozo.cm_icons.SimpleIconName

/**
 * A new constant needs both an image override and a branch in textRID, because that when must be
 * exhaustive.
 */
enum class MenuItem : ChooseMenuItemDialog.IMenuItem {
    /**
     * Each image getter calls callout_menu on every read, so no drawable is stored in the enum.
     */
    ZoomTo {
        override val image: Drawable
            get() = SimpleIconName.img_action_zoom.callout_menu()

    },
    AttachByCamera {
        override val image: Drawable
            get() = MapIconName.img_map_add_feature_menu_camera.callout_menu()

    },
    AttachByGallery {
        override val image: Drawable
            get() = SimpleIconName.img_editing_menu_attach_gallery.callout_menu()

    },
    AttachByMic {
        override val image: Drawable
            get() = SimpleIconName.img_editing_menu_mic.callout_menu()

    },
    AttachByFile {
        override val image: Drawable
            get() = SimpleIconName.img_editing_menu_attach_file.callout_menu()

    },
    AddAttachments {
        override val image: Drawable
            get() = SimpleIconName.img_editing_menu_attach.callout_menu()
    },
    Edit {
        override val image: Drawable
            get() = SimpleIconName.img_editing_menu_change.callout_menu()

    },
    GeoNavigate {
        override val image: Drawable
            get() = SimpleIconName.img_identify_menu_navigate.callout_menu()

    },
    Delete {
        override val image: Drawable
            get() = SimpleIconName.img_action_delete.callout_menu()

    },
    Share {
        override val image: Drawable
            get() = MapIconName.img_action_share.callout_menu()

    },
    CreateHere {
        override val image: Drawable
            get() = MapIconName.img_map_add_feature.callout_menu()

    },
    ShowAll {
        override val image: Drawable
            get() = SimpleIconName.img_identify_menu_show_all_objects.callout_menu()

    },
    ClearGeometry {
        override val image: Drawable
            get() = SimpleIconName.img_editing_menu_clear.callout_menu()

    };

    /**
     * The when covers every constant, so the compiler rejects a new constant that has no string
     * here.
     */
    val textRID: Int
        get() = when (this) {
            ZoomTo -> R.string.action_zoom_feature
            AttachByCamera -> R.string.callout_menu_attach_camera
            AttachByGallery -> R.string.callout_menu_attach_gallery
            AttachByMic -> R.string.callout_menu_attach_audio
            AttachByFile -> R.string.callout_menu_attach_file
            AddAttachments -> R.string.callout_menu_add_attach
            Edit -> R.string.action_edit
            GeoNavigate -> R.string.action_use_as_target
            Delete -> R.string.action_delete
            Share -> R.string.action_share
            CreateHere -> R.string.action_create_here
            ShowAll -> R.string.action_objects
            ClearGeometry -> R.string.action_renew_geometry
        }

    /**
     * Looked up through ADE on every access and never cached.
     */
    override val text: String
        get() = ADE.getString(textRID)

    /**
     * Null for every item, so no item sets its own text size.
     */
    override val textSizeSP: Float? get() = null

    /**
     * False for every item.
     */
    override val wrapWidth: Boolean get() = false


}
