/*
 * Library screen for adding a base map. It reports add and add-basemap mode without multi-choice,
 * sets its caption, and hosts a single PlaceFragment whose PlaceScanner lists the stored online
 * places. The item factory comes from CMLibraryOnline's add-substrate factory and is passed to
 * that scanner. PlaceFragment later reuses the same factory for the AGScanner that browses
 * folders.
 */
package com.zenvozo.cm_library_online;

import android.os.Bundle;

import com.zenvozo.ade.ui.screen.Layout;
import com.zenvozo.carrymap.controls.core.explorer2.ItemFactory;
import com.zenvozo.cm_catalog.CatalogFragment;
import com.zenvozo.cm_library.LibraryActivity;
import com.zenvozo.cm_library.LibraryType;

@Layout(layoutName = "act_library", toolbarName = "tool_bar")
public class BaseMapActivity extends LibraryActivity {

    private final static String TAG = BaseMapActivity.class.getName();

    private ItemFactory itemFactory;

    @Override
    protected TabAdapter getAdapter() {
        // No tab adapter: the content is the one fragment set in onPostFindViews.
        return null;
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setFinishAnimation(com.zenvozo.ade.R.anim.act_slide_in_right, com.zenvozo.ade.R.anim.act_slide_out_right);

        setTitle(R.string.act_add_txt_caption);
        // Must be assigned before onPostFindViews, which builds the PlaceScanner from it.
        itemFactory = CMLibraryOnline.shared.getAddSubstrateFactory();
    }

    @Override
    protected void onPostFindViews(Bundle savedInstanceState) {
        super.onPostFindViews(savedInstanceState);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle bundle = new Bundle();
        // The scanner travels in the arguments as a Serializable, which is why PlaceScanner keeps
        // its manager transient.
        bundle.putSerializable(CatalogFragment.KEY_BUNDLE_SCANNER, new PlaceScanner(itemFactory));
        PlaceFragment placeFragment = new PlaceFragment();
        placeFragment.setArguments(bundle);
        setContentFragment(placeFragment);
    }

    @Override
    public boolean isMultiChoiceMode() {
        return false;
    }

    @Override
    public boolean isFromPlusButton() {
        return false;
    }

    @Override
    public LibraryType libraryType() {
        return null;
    }

    @Override
    public boolean isAddMode() {
        // PlaceFragment passes this flag and isAddBasemapMode into CMOpen.Input when a place item
        // is opened.
        return true;
    }

    @Override
    public boolean isAddBasemapMode() {
        return true;
    }
}
