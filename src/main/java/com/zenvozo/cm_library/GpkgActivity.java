/*
 * Lets the user pick a layer from data matching a geometry type passed in the launch intent. That
 * type selects an ItemFactory from CMLibrary.shared. The screen's content is one ItemsFragment
 * whose scanner is a DataScanner over that factory. No tab adapter or library type is supplied.
 * The screen always reports add mode and never the plus-button path.
 */
package com.zenvozo.cm_library;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.zenvozo.ade.ui.screen.Layout;
import com.zenvozo.carrymap.controls.core.explorer2.ItemFactory;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.cm_catalog.DataScanner;

/** GPKG layer activity. */
@Layout(layoutName = "act_library", toolbarName = "tool_bar")
public class GpkgActivity extends LibraryActivity {
    private final static String TAG = GpkgActivity.class.getName();

    //region Keys

    public final static String KEY_INTENT_GEOMETRY_TYPE =
            GpkgActivity.class.getName() + ".key_intent_geometry_type";

    //endregion

    //region Fields

    private ItemFactory itemFactory;
    /**
     * Read from KEY_INTENT_GEOMETRY_TYPE. It is null when the extra is missing, and that null is
     * still passed to the factory lookup.
     */
    private Geometry.Type geometryType;

    //endregion

    //region BasicActivity

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        setFinishAnimation(com.zenvozo.ade.R.anim.act_slide_in_right, com.zenvozo.ade.R.anim.act_slide_out_right);
        setTitle(R.string.act_gpkg_select_layer_txt_caption);

        // Must run before the factory lookup on the next line, because geometryType is its key.
        readArguments();
        itemFactory = CMLibrary.shared.getGpkgFactory().invoke(geometryType);
    }

    private void readArguments() {
        geometryType = (Geometry.Type) getIntent().getSerializableExtra(KEY_INTENT_GEOMETRY_TYPE);
    }

    @Override
    protected void onPostFindViews(Bundle savedInstanceState) {
        super.onPostFindViews(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        // Unlike the other library screens, the action bar is null-checked before the up button is
        // enabled.
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected ExplorerFragment getContentFragment() {
        // Each call builds a new fragment. The scanner travels in the arguments as a Serializable
        // under ItemsFragment.KEY_BUNDLE_SCANNER, so the fragment can rebuild it from its
        // arguments.
        ItemsFragment fragment = new ItemsFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(ItemsFragment.KEY_BUNDLE_SCANNER,
                new DataScanner(itemFactory));
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected TabAdapter getAdapter() {
        return null;
    }

    @Override
    public boolean isAddMode() {
        return true;
    }

    @Override
    public boolean isFromPlusButton() {
        return false;
    }

    @Override
    public LibraryType libraryType() {
        return null;
    }

    //endregion
}
