/*
 * Hosts the library screen: an end-side navigation drawer plus either a tabbed pager with one
 * explorer fragment per catalog of libraryType(), or a single content fragment when getAdapter()
 * returns null. Setup is split over the BasicActivity hooks onFindViews, onPostFindViews and
 * onSetListeners, which install the views, the adapter or single fragment, the drawer toggle and
 * the listeners. A permission grant sets a retained flag; onResume reads it to copy initial files
 * behind a progress dialog and then refresh the fragments. Opening another fragment starts
 * ExplorerActivity with the fragment class, its arguments and the current mode flags, and every
 * activity result refreshes all filled fragment slots.
 */
package com.zenvozo.cm_library;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.ui.controll.drawer.event.toggle.EndDrawerToggle;
import com.zenvozo.ade.ui.dialog.ProgressDialog;
import com.zenvozo.carrymap.controls.DEImageSource;
import com.zenvozo.cm_about_app.AboutActivity;
import com.zenvozo.cm_basic.BasicActivity;
import com.zenvozo.cm_basic.BasicFragment;
import com.zenvozo.cm_basic.CMBasic;
import com.zenvozo.cm_basic.CopyFilesManager;
import com.zenvozo.cm_basic.CurrentMapData;
import com.zenvozo.cm_basic.PermissionsPresenter;
import com.zenvozo.cm_catalog.DataScanner;
import com.zenvozo.cm_catalog.LocalScanner;
import com.zenvozo.cm_catalog.Scanner;
import com.zenvozo.cm_icons.IconSize;
import com.zenvozo.cm_icons.SimpleIconName;
import com.zenvozo.cm_types.CMTypes;
import com.zenvozo.cmstandard_settings.SettingsActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Constructor;

public abstract class LibraryActivity extends BasicActivity<CMBasic.Application<?, ?>> implements Navigation {

    private static final String TAG = LibraryActivity.class.getName();
    /**
     * Key for a retained value set to true when the first permission result is a grant; onResume
     * treats it as a one-shot trigger for the initial file copy and removes it when the copy ends
     * or fails.
     */
    private static final String IS_GRANTED_WRITE_EXTERNAL_STORAGE = TAG + ".is_granted_write_external_storage";
    protected DrawerLayout drawer;
    protected TabLayout tabLayout;
    protected com.zenvozo.ade.ui.view.pager.ViewPager viewPager;
    protected NavigationView navigationView;
    protected EndDrawerToggle toggle;
    private static final int REQUEST_CODE_PERMISSIONS = 1;
    private static final int REQUEST_CODE_EXPLORER = 1;
    /**
     * Position indexes libraryType().getCatalogs(), the same list TabAdapter builds pages from, so
     * selecting page 2 stores the third catalog as the last opened one and logs that catalog's
     * event.
     */
    public ViewPager.OnPageChangeListener changeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            CatalogType type = getCatalogType(position);
            CMLibraryKt.setLastOpenedCatalog(LibraryActivity.this, type);
            logEvent(type.getLog());
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }
    };

    /**
     * The permission check starts on creation; its outcome comes back through
     * onRequestPermissionsResult, which records a grant and hands the request code to
     * PermissionsPresenter.handleResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 权限申请
        PermissionsPresenter.check(this);
    }

    @Override
    protected void onLoad(Bundle savedInstanceState) {
        super.onLoad(savedInstanceState);
        CMLibraryKt.presentLastOpenedTab(this);
    }

    @Override
    protected void onFindViews() {
        super.onFindViews();
        drawer = findViewById(R.id.act_library_drawer_layout);

        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.container);
        navigationView = findViewById(R.id.act_library_nav_view);
        // Menu icons come from the shared icon set at legend size, and the item icon size is the
        // legend size converted from millimetres to pixels, so icons and their slots match.
        navigationView.getMenu().findItem(R.id.act_library_help).setIcon(SimpleIconName.img_menu_help.legend());
        navigationView.setItemIconSize(DEImageSource.mmToPx(IconSize.LEGEND.getMm()));
        navigationView.getMenu().findItem(R.id.act_library_settings).setIcon(SimpleIconName.img_menu_settings.legend());
        navigationView.getMenu().findItem(R.id.act_library_about).setIcon(SimpleIconName.img_action_info.legend());
    }

    @Override
    protected void onPostFindViews(Bundle savedInstanceState) {
        super.onPostFindViews(savedInstanceState);

        TabAdapter adapter = getAdapter();
        if (adapter != null) {
            // The offscreen limit equals the page count, e.g. 3 for MAPS, DATA and GALLERY, so no
            // tab falls outside the retained range and the adapter's array keeps a live fragment
            // for each tab once created.
            viewPager.setOffscreenPageLimit(adapter.getCount());
            viewPager.setAdapter(adapter);
            tabLayout.setupWithViewPager(viewPager);
        } else {
            // Without tabs, one fragment fills act_library_frm_content and both tab views are
            // hidden.
            setContentFragment(getContentFragment());
        }
        // The toggle must exist before onSetListeners registers it with the drawer; fragments
        // reach it through getToggle.
        toggle = new EndDrawerToggle(
                this,
                drawer,
                getToolbar(),
                R.string.act_main_drawer_open,
                R.string.act_main_drawer_close);
        toggle.setToggleButtonColor(ADE.getColor(R.color.bg_toggle_button));
    }

    /**
     * Maps a pager position to its catalog; a position outside the catalog list throws from
     * List.get.
     */
    private CatalogType getCatalogType(int position) {
        return libraryType().getCatalogs().get(position);
    }

    public abstract LibraryType libraryType();

    @Override
    protected void onSetListeners() {
        super.onSetListeners();

        drawer.addDrawerListener(toggle);

        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        onMenuItemSelected(item);
                        // Returning true marks the item as handled, so the drawer shows it as
                        // selected.
                        return true;
                    }
                });
    }

    /***
     * 侧边栏菜单点击事件
     * */
    public void onMenuItemSelected(MenuItem item) {
        // Settings and About open with the slide-in-left animations; Help is delegated to the
        // application's brand data.
        if (item.getItemId() == R.id.act_library_settings) {
            startActivity(new Intent(this, SettingsActivity.class),
                    com.zenvozo.ade.R.anim.act_slide_in_left, com.zenvozo.ade.R.anim.act_slide_out_left);
        } else if (item.getItemId() == R.id.act_library_about) {
            startActivity(new Intent(this, AboutActivity.class),
                    com.zenvozo.ade.R.anim.act_slide_in_left, com.zenvozo.ade.R.anim.act_slide_out_left);
        } else if (item.getItemId() == R.id.act_library_help) {  // 帮助
            ((CMBasic.Application<?, ?>) getCastApplication()).brandData.getHelp().presentFrom(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 获取搜索框输入内容
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // A search intent delivered to the running activity puts its query into the current
            // fragment's search view and submits it, since the second argument is true, so the
            // search runs at once.
            String query = intent.getStringExtra(SearchManager.QUERY);
            getFragment().getSearchView().setQuery(query, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Null means no grant has been recorded, e.g. before the permission dialog was answered or
        // after a copy ended.
        Boolean granted = (Boolean) getRetainInstance(IS_GRANTED_WRITE_EXTERNAL_STORAGE);
        if (granted != null && granted) {
            ((CMBasic.Application<?, ?>) getCastApplication()).onRelease();
            CopyFilesManager manager = new CopyFilesManager(this, getActivityDisposeHelper());
            if (!manager.isCopied()) {
                // 开启进度对话框
                ProgressDialog progressDialog = new ProgressDialog(this, false);
                progressDialog.show(new Message(null, R.string.msg_initialization));

                manager.copy(new CopyFilesManager.Callback() {
                    @Override
                    public void onError(Message message) {
                        progressDialog.dismiss();
                        // Clearing the flag on error as well as on success stops later resumes
                        // from starting the copy again.
                        removeRetainInstance(IS_GRANTED_WRITE_EXTERNAL_STORAGE);
                    }

                    @Override
                    public void onEndCopy() {
                        progressDialog.dismiss();
                        removeRetainInstance(IS_GRANTED_WRITE_EXTERNAL_STORAGE);

                        // After a successful copy every fragment, tabbed or single, refreshes to
                        // show the copied files.
                        ExplorerFragment[] fragments = getFragments();
                        for (ExplorerFragment fragment : fragments) {
                            fragment.refresh();
                        }
                    }
                });
            }
        }
    }

    @Override
    public EndDrawerToggle getToggle() {
        return toggle;
    }

    protected ExplorerFragment getContentFragment() {
        return new ItemsFragment();
    }

    /**
     * Returns the adapter's array, whose slots stay null until instantiateItem fills them, or a
     * one-element array wrapping the single content fragment.
     */
    protected ExplorerFragment[] getFragments() {
        if (getAdapter() != null) {
            return getAdapter().getFragments();
        } else {
            return new ExplorerFragment[]{getFragment()};
        }
    }

    @Override
    public ExplorerFragment getFragment() {
        // Single-fragment mode finds the fragment by the tag setContentFragment used; the lookup
        // gives null until that transaction has executed.
        if (getAdapter() == null) {
            return (ExplorerFragment) getSupportFragmentManager().findFragmentByTag(ExplorerFragment.class.getName());
        }
        // Tab mode reads the slot that instantiateItem recorded for the current page.
        int index = viewPager.getCurrentItem();
        ExplorerFragment fragment = (ExplorerFragment) getAdapter().fragments[index];
        return fragment;
    }

    public CatalogType getCatalogTypeOfFragment(ExplorerFragment fragment) {
        TabAdapter adapter = getAdapter();
        if (adapter == null) {
            return null;
        }
        // Fragments are matched by identity, and the matching index is also the catalog index,
        // e.g. the fragment in slot 1 yields getCatalogs().get(1). Null comes back without tabs,
        // with no match, or when libraryType() is null.
        ExplorerFragment[] fragments = adapter.fragments;
        for (int i = 0; i < fragments.length; i++) {
            if (fragment == fragments[i]) {
                LibraryType libraryType = libraryType();
                if (libraryType != null) {
                    return libraryType.getCatalogs().get(i);
                }
            }
        }
        return null;
    }

    /***
     * 不使用标签页时直接显示单个Fragment
     * */
    protected void setContentFragment(ExplorerFragment fragment) {
        tabLayout.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replacing with the class-name tag is what lets getFragment find this fragment again.
        fragmentTransaction.replace(R.id.act_library_frm_content,
                fragment, ExplorerFragment.class.getName());
        fragmentTransaction.commit();
    }

    @Override
    public void setFragment(Class<? extends ExplorerFragment> cls, Bundle args) {
        // Keeps the current fragment's view mode and treats the call as not coming from the plus
        // button.
        setFragment(cls, args, getFragment().isViewMode(), false);
    }

    @Override
    public void setFragment(Class<? extends ExplorerFragment> cls, Bundle args, boolean isViewMode,
                            boolean isFromPlusButton) {
        // The view mode is written into the caller's own bundle before it is sent, so the bundle
        // passed in is changed.
        args.putBoolean(ExplorerFragment.KEY_BUNDLE_IS_VIEW_MODE, isViewMode);
        // 启动ExplorerActivity
        Intent intent = new Intent(this, ExplorerActivity.class);
        // 要显示的fragment类及其参数
        intent.putExtra(ExplorerActivity.KEY_INTENT_FRAGMENT_CLASS, cls);
        intent.putExtra(ExplorerActivity.KEY_INTENT_FRAGMENT_ARGUMENTS, args);
        intent.putExtra(ExplorerActivity.KEY_INTENT_IS_ADD_MODE, isAddMode());
        intent.putExtra(ExplorerActivity.KEY_INTENT_IS_FROM_PLUS_BUTTON, isFromPlusButton);
        intent.putExtra(ExplorerActivity.KEY_INTENT_IS_ADD_BASE_LAYER_MODE, isAddBasemapMode());
        intent.putExtra(ExplorerActivity.KEY_INTENT_IS_SELECTABLE, isMultiChoiceMode());
        // In add mode every extra of the intent that started this activity is copied into the new
        // intent as well, forwarding what the add flow was launched with.
        if (isAddMode()) {
            intent.putExtras(getIntent());
        }
        // The result comes back to onActivityResult, which refreshes all fragments.
        startActivityForResult(intent, REQUEST_CODE_EXPLORER, com.zenvozo.ade.R.anim.act_slide_in_left,
                com.zenvozo.ade.R.anim.act_slide_out_left);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked: a grant of the first requested permission counts as
        // granted, while an empty array, as when the request is cancelled, does not.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // 记录已授予权限，在onResume中据此复制文件
            putRetainInstance(IS_GRANTED_WRITE_EXTERNAL_STORAGE, true);
        }
        PermissionsPresenter.handleResult(this, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refresh runs for any request and result code, skipping slots the pager has not filled
        // yet.
        ExplorerFragment[] fragments = getFragments();
        for (ExplorerFragment fragment : fragments) {
            if (fragment != null) {
                fragment.refresh();
            }
        }
        PermissionsPresenter.handleResult(this, requestCode);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // The drawer sits at the end edge, matching EndDrawerToggle, so Back closes it before
        // leaving the screen.
        if (drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Library defaults: no basemap-adding or multi-choice mode, no refresh control, and search
     * shown; subclasses override these to change modes.
     */
    @Override
    public boolean isAddBasemapMode() {
        return false;
    }

    @Override
    public boolean isMultiChoiceMode() {
        return false;
    }

    @Override
    public boolean isShowRefresh() {
        return false;
    }

    @Override
    public boolean isShowSearch() {
        return true;
    }

    /**
     * Null selects the single-fragment layout. A non-null adapter must be the same instance on
     * every call, because the live fragments are recorded only in that instance's array.
     */
    protected abstract TabAdapter getAdapter();

    /**
     * Pages map one-to-one onto libraryType().getCatalogs().
     */
    public class TabAdapter extends FragmentPagerAdapter {

        private final ExplorerFragment[] fragments;

        public TabAdapter() {
            // Only the current page's fragment is resumed; other created pages stay at most
            // started.
            super(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            // The array length is fixed from the catalog count here, so libraryType() must already
            // return its final type and the catalog list must not grow afterwards.
            fragments = new ExplorerFragment[getCount()];
        }

        @Override
        public int getCount() {
            return libraryType().getCatalogs().size();
        }

        /** @noinspection deprecation*/
        @Override
        public CharSequence getPageTitle(int position) {
            return getString(getCatalogType(position).getTitleRID());
        }

        @Override
        public BasicFragment<BasicActivity<?>> getItem(int position) {
            Bundle bundle = new Bundle();
            CatalogType catalogType = getCatalogType(position);
            LibraryType libraryType = libraryType();
            // The drawer toggle inside the fragments is shown only in the MAIN library.
            boolean showToggle = libraryType == LibraryType.MAIN;

            ExplorerFragment fragment = null;
            switch (catalogType) {
                case MAPS:
                    fragment = new ItemsFragment();
                    fragment.setShowToggle(showToggle);

                    LocalScanner mapsScanner = new LocalScanner(libraryType.getMapsFactory());
                    // Projects are listed only in the MAIN library.
                    mapsScanner.setShowProjects(libraryType == LibraryType.MAIN);
                    bundle.putSerializable(ExplorerFragment.KEY_BUNDLE_SCANNER, mapsScanner);
                    break;

                case DATA:
                    fragment = new ItemsFragment();
                    fragment.setShowToggle(showToggle);

                    DataScanner dataScanner = new DataScanner(CMTypes.shared.getFactories().getData());
                    bundle.putSerializable(ExplorerFragment.KEY_BUNDLE_SCANNER, dataScanner);
                    break;
                case GALLERY:
                    Scanner scanner = null;
                    try {
                        // getConstructors() has no defined order, so the configured scanner class
                        // needs a single public constructor taking the gallery factory and a
                        // boolean, true here only for ADD_DATA. Any reflection failure is printed
                        // and leaves scanner null.
                        Constructor<?> constructor = CMLibrary.shared.getGalleryScannerClazz().getConstructors()[0];

                            scanner = (Scanner) constructor.newInstance(CMLibrary.shared.getGalleryFactory(), libraryType == LibraryType.ADD_DATA);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The gallery's arguments come from ItemsFragment.createArgs, which replaces
                    // the bundle built so far.
                    bundle = ItemsFragment.createArgs(scanner, null, null);
                    fragment = new GalleryFragment();
                    fragment.setShowToggle(showToggle);
            }

            // Current-map data from the activity intent is copied into every page's arguments,
            // whatever its catalog.
            CurrentMapData.Companion.getSerializer().transfer(getIntent(), bundle);
            fragment.setArguments(bundle);
            return (BasicFragment<BasicActivity<?>>) fragment;
        }

        public ExplorerFragment[] getFragments() {
            return fragments;
        }

        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);
            // super may hand back a fragment the FragmentManager already holds instead of calling
            // getItem, e.g. after recreation, so recording the returned object keeps the array
            // pointing at the live instance.
            fragments[position] = (ExplorerFragment) object;
            return object;
        }
    }
}
