/*
 * Sets up the library screen for adding data. The screen reports add mode and multi-choice mode,
 * and never reports the plus-button path. A tab adapter is built when the activity is created and
 * handed to the base LibraryActivity. In lite builds the tab strip is shrunk to zero size and its
 * indicator made transparent. The base class's page-change listener is attached to the view pager
 * when listeners are set and detached before destruction.
 */
package com.zenvozo.cm_library;

import android.os.Bundle;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.ui.screen.Layout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

/** Add data Activity */
@Layout(layoutName = "act_library", toolbarName = "tool_bar")
public class AddActivity extends LibraryActivity {
    /**
     * Created in onActivityCreate and returned to the base class through getAdapter.
     */
    private TabAdapter tabAdapter;
    private TabLayout tabLayout;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setFinishAnimation(com.zenvozo.ade.R.anim.act_slide_in_right, com.zenvozo.ade.R.anim.act_slide_out_right);
        setTitle(R.string.act_add_txt_caption);
        tabAdapter = new TabAdapter();
    }

    @Override
    protected void onFindViews() {
        super.onFindViews();
        tabLayout = findViewById(R.id.tabs);
        // Lite builds hide the tabs by giving them 0x0 AppBarLayout params and a transparent
        // indicator, without changing their visibility.
        if (ADE.getBool(R.bool.is_lite_carrymap)) {
            tabLayout.setSelectedTabIndicatorColor(ADE.getColor(R.color.bg_fully_transparent));
            tabLayout.setLayoutParams(
                    new AppBarLayout.LayoutParams(0, 0));
        }
    }

    @Override
    protected void onPostFindViews(Bundle savedInstanceState) {
        super.onPostFindViews(savedInstanceState);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onSetListeners() {
        super.onSetListeners();
        viewPager.addOnPageChangeListener(changeListener);
    }

    @Override
    protected TabAdapter getAdapter() {
        return tabAdapter;
    }

    @Override
    protected void onDestroy() {
        // Removes the listener that onSetListeners added, before the base class tears down.
        viewPager.removeOnPageChangeListener(changeListener);
        super.onDestroy();
    }

    @Override
    public LibraryType libraryType() {
        return LibraryType.ADD_DATA;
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
    public boolean isMultiChoiceMode() {
        return true;
    }
}
