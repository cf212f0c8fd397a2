/*
 * Main library screen: catalog tabs, a what's-new pager, navigation links for orders and an
 * optional brand sublink, and an offer to reopen the last project. onLoad reads the recent project
 * name from preferences unless the intent asks to ignore it or the dialog was already answered.
 * When the what's-new pages close, onClosePages loads that project with OpenRecentProjectTask. It
 * opens the project at once for deeplinks and after a confirmation dialog otherwise. isShownDialog
 * is kept in the saved state, so a recreated screen does not ask again. onResume resets target,
 * pan mode and scale in their repositories.
 */
package com.zenvozo.carrymap.base.ui.screen.explorer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.Result;
import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.core.util.AndroidUtils;
import com.zenvozo.ade.ui.dialog.Dialog;
import com.zenvozo.ade.ui.dialog.InfoDialog;
import com.zenvozo.ade.ui.dialog.listener.ResultListener;
import com.zenvozo.ade.ui.screen.Layout;
import com.zenvozo.carrymap.base.R;
import com.zenvozo.carrymap.base.core.Application;
import com.zenvozo.carrymap.base.core.BrendData;
import com.zenvozo.carrymap.base.core.MapPurchase;
import com.zenvozo.carrymap.controls.core.explorer2.item.Item;
import com.zenvozo.carrymap.debuglog.DebugLog;
import com.zenvozo.carrymap.sdk.LocationTasksService;
import com.zenvozo.carrymap.sdk.map.manager.location.LocationManager;
import com.zenvozo.cm_basic.CMBasic;
import com.zenvozo.cm_basic.DeeplinkData;
import com.zenvozo.cm_coordinates.GeoDeeplinkData;
import com.zenvozo.cm_icons.Colors;
import com.zenvozo.cm_icons.CustomIconName;
import com.zenvozo.cm_icons.IconSize;
import com.zenvozo.cm_icons.IconStyle;
import com.zenvozo.cm_icons.SimpleIconName;
import com.zenvozo.cm_library.LibraryActivity;
import com.zenvozo.cm_library.LibraryType;
import com.zenvozo.cm_map.ScaleRepository;
import com.zenvozo.cm_open.CMOpen;
import com.zenvozo.cm_recent.OpenRecentProjectTask;
import com.zenvozo.cm_recent.Recent;
import com.zenvozo.cm_target.TargetLocationTask;
import com.zenvozo.cm_target.TargetRepository;
import com.zenvozo.repo.pan_mode.PanModeRepository;
import com.zenvozo.whats_new.view.WhatsNewListener;
import com.zenvozo.whats_new.view.WhatsNewPager;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

@Layout(
        layoutName = "act_library",
        toolbarName = "tool_bar"
)
@SuppressWarnings("unused")
public class OpenActivity extends LibraryActivity implements WhatsNewListener {

    private static final String TAG = OpenActivity.class.getName();
    /**
     * The name and pointer keys are read as SharedPreferences keys; the ignore key is an intent
     * extra.
     */
    public static final String RECENT_PROJECT_NAME = TAG + ".recent_project_name";
    public static final String RECENT_PROJECT_POINTER = TAG + ".recent_project_pointer";
    public static final String RECENT_PROJECT_NEEDS_IGNORE = TAG + ".recent_project_needs_ignore";
    private static final String KEY_BUNDLE_IS_SHOWN_PROJECT = TAG + ".key_is_shown_project";
    private TabLayout tabLayout;
    private TabAdapter tabAdapter;
    private String recentProjectName;
    /**
     * Set once the user answers the reopen dialog; saved in onSaveInstanceState and restored in
     * onLoad.
     */
    private boolean isShownDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");
        DebugLog.loginInFile("onActivityCreate");
    }

    private void clearTarget() {
        TargetRepository targetRepository = new TargetRepository(this);
        targetRepository.setTargetPoint(null);
    }

    private void clearPanMode() {
        PanModeRepository panModeRepository = new PanModeRepository(this);
        panModeRepository.setPanMode(LocationManager.PanMode.NOTHING);
    }

    private void clearScale() {
        ScaleRepository scaleRepository = new ScaleRepository();
        scaleRepository.setPlanarScale(null);
    }

    @Override
    protected void onFindViews() {
        super.onFindViews();
        navigationView.getMenu().findItem(R.id.act_library_my_orders).setIcon(SimpleIconName.img_menu_my_orders.legend());
        tabLayout = findViewById(R.id.tabs);
        // A null tint list stops NavigationView from tinting, so menu icons keep their own colors.
        navigationView.setItemIconTintList(null);


        Application application = (Application) getCastApplication();
        BrendData.MenuSublink menuSublink = application.brandData.getMenuSublink();

        MenuItem menuItem = navigationView.getMenu().findItem(R.id.act_library_sublink);

        // The sublink menu item is shown only when the brand data defines one, and takes its icon
        // and title from it.
        if (menuSublink != null) {
            menuItem.setVisible(true);
            menuItem.setIcon((new CustomIconName(menuSublink.getIconRID())).toImage(IconStyle.NATIVE.INSTANCE, IconSize.LEGEND, Colors.getDefault(), null));
            menuItem.setTitle(menuSublink.getTitle());
        } else {
            menuItem.setVisible(false);
        }
    }

    @Override
    protected void onPostFindViews(Bundle savedInstanceState) {
        super.onPostFindViews(savedInstanceState);

        int countCatalogs = libraryType().getCatalogs().size();
        // The tab strip stays in the layout but collapses to zero size with a transparent
        // indicator.
        if (countCatalogs < 2) { // hide the tabs when there is only one catalog
            tabLayout.setSelectedTabIndicatorColor(ADE.getColor(R.color.bg_fully_transparent));
            tabLayout.setLayoutParams(new AppBarLayout.LayoutParams(0, 0));
        }

        // The orders item is hidden when no purchase configuration or orders URL exists.
        navigationView.getMenu().findItem(R.id.act_library_my_orders).setVisible(getMyOrdersURL() != null);
    }

    private String getMyOrdersURL() {
        Application application = (Application) getCastApplication();
        MapPurchase mapPurchase = application.brandData.getMapPurchase();
        if (mapPurchase == null) {
            return null;
        }
        return mapPurchase.getMyOrdersUrl();
    }

    @Override
    protected void onSetListeners() {
        super.onSetListeners();
        // Paired with the removal in onDestroy, so the listener does not outlive the activity.
        viewPager.addOnPageChangeListener(changeListener);
    }

    @Override
    public void onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.act_library_my_orders) {
            Result<Intent> result = AndroidUtils.openWebsite(getMyOrdersURL());
            // Errors from building the web intent are shown in a dialog instead of starting an
            // activity.
            if (result.isError()) {
                new InfoDialog(this).show(result.getMessage());
            } else {
                logEvent("menu_my_orders");
                startActivity(result.getData(), com.zenvozo.ade.R.anim.act_slide_in_left, com.zenvozo.ade.R.anim.act_slide_out_left);
            }
        } else if (item.getItemId() == R.id.act_library_sublink) {
            Application application = (Application) getCastApplication();
            BrendData.MenuSublink menuSublink = application.brandData.getMenuSublink();
            // Brand data is read again here; without a sublink the selection does nothing beyond
            // the super call.
            if (menuSublink != null) {
                Result<Intent> result = AndroidUtils.openWebsite(menuSublink.getUrl());
                if (result.isError()) {
                    new InfoDialog(this).show(result.getMessage());
                } else {
                    startActivity(result.getData(), com.zenvozo.ade.R.anim.act_slide_in_left, com.zenvozo.ade.R.anim.act_slide_out_left);
                }
            }
        }
        // The superclass handles every item, including the two handled above.
        super.onMenuItemSelected(item);
    }

    @Override
    protected TabAdapter getAdapter() {
        return tabAdapter;
    }

    public int getCurrentPosition() {
        return viewPager.getCurrentItem();
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setFinishAnimation(com.zenvozo.ade.R.anim.act_slide_in_right, com.zenvozo.ade.R.anim.act_slide_out_right);
        // getAdapter returns null until this runs.
        tabAdapter = new TabAdapter();

        WhatsNewPager whatsNewPager = WhatsNewPager.getInstance();
        FragmentManager manager = getSupportFragmentManager();
        // After recreation the fragment manager restores the pager, so the tag lookup stops a
        // second copy being added; commitNow adds it at once instead of queuing the transaction.
        if (manager.findFragmentByTag(WhatsNewPager.class.toString()) == null) {
            manager.beginTransaction()
                    .add(R.id.act_open_whats_new_content, whatsNewPager, WhatsNewPager.class.toString())
                    .commitNow();
        }
    }

    @Override
    protected void onLoad(Bundle savedInstanceState) {
        super.onLoad(savedInstanceState);

        // Only the presence of the extra matters; when present, no recent project is offered.
        boolean needsIgnored = getIntent().hasExtra(RECENT_PROJECT_NEEDS_IGNORE);
        if (needsIgnored) return;

        SharedPreferences prefs = getSharedPreferences(Recent.getOPEN_RECENT(), MODE_PRIVATE);
        // Falls back to the pointer key and then to an empty string, so name is never null and
        // onClosePages still starts the task.
        String name = prefs.getString(RECENT_PROJECT_NAME, null);
        if (name == null) {
            name = prefs.getString(RECENT_PROJECT_POINTER, "");
        }

        if (savedInstanceState != null) {
            isShownDialog = savedInstanceState.getBoolean(KEY_BUNDLE_IS_SHOWN_PROJECT, false);
        }

        // Leaving recentProjectName null makes onClosePages skip the reopen step.
        if (!isShownDialog) {
            recentProjectName = name;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        DeeplinkData data = (DeeplinkData) getIntent().getSerializableExtra(CMBasic.KEY_INTENT_DEEPLINK_DATA);
        // The target point survives only while a TargetLocationTask is running.
        if (LocationTasksService.getController().getTask(TargetLocationTask.class) == null) {
            clearTarget();
        }
        clearPanMode();

        // The planar scale is kept when the screen was opened by a geo deeplink.
        if (!(data instanceof GeoDeeplinkData)) {
            clearScale();
        }
    }

    /**
     * With deeplink data the loaded item opens without asking, except that a geo deeplink with no
     * item shows the failure dialog. Without deeplink data a null item does nothing; otherwise the
     * user is asked first.
     */
    private void openRecentProjectItem(final String name, DeeplinkData deeplinkData) {
        new OpenRecentProjectTask(name, getDisposeHelper()) {
            @Override
            protected void onFinished(final Item value) {
                super.onFinished(value);
                CMOpen.Input input = new CMOpen.Input(deeplinkData, isAddMode(), false, getDialogsController(), getFragment());
                if (deeplinkData != null) {
                    if (value == null && deeplinkData instanceof GeoDeeplinkData) {
                        openSharedCoordinatesFailed();
                        return;
                    }
                    CMOpen.controller.openItem(value, input, false);
                } else {
                    if (value == null) return;

                    InfoDialog dialog = new InfoDialog(OpenActivity.this);
                    String[] buttons = new String[]{
                            getString(R.string.dlg_btn_cancel),
                            getString(R.string.dlg_btn_ok)
                    };
                    Message message = new Message(null, getString(R.string.header_open_last_project, value.getName()));
                    dialog.show(message, buttons);
                    dialog.setResultListener(new ResultListener() {
                        @Override
                        public boolean onResult(Dialog dialog) {
                            // Marked on any button, so the question is not repeated after
                            // recreation.
                            isShownDialog = true;
                            // -1: the OK button
                            if (dialog.getResult() == -1) {
                                CMOpen.controller.openItem(value, input, false);
                            }
                            return true;
                        }
                    });
                }
            }
        }.execute();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_BUNDLE_IS_SHOWN_PROJECT, isShownDialog);
    }

    @Override
    protected void onDestroy() {
        viewPager.removeOnPageChangeListener(changeListener);
        super.onDestroy();
    }

    @Override
    public void onClosePages() {
        // The deeplink is read again from the intent, so it reflects the intent current at the
        // moment the pages close.
        final DeeplinkData deeplinkData = (DeeplinkData) getIntent().getSerializableExtra(CMBasic.KEY_INTENT_DEEPLINK_DATA);
        try {
            if (recentProjectName != null) {
                openRecentProjectItem(
                        recentProjectName,
                        deeplinkData
                );
                // Cleared so the recent project is offered at most once per load.
                recentProjectName = null;
            } else if (deeplinkData instanceof GeoDeeplinkData) {
                openSharedCoordinatesFailed();
            }
        } catch (Exception e) {
            // Failures while starting the reopen are only logged to the debug file and do not
            // reach the caller.
            DebugLog.loginInFile("onClosePages: " + e);
        }
    }

    private void openSharedCoordinatesFailed() {
        InfoDialog dialog = new InfoDialog(this);
        String[] buttons = new String[]{getString(R.string.dlg_btn_ok)};
        Message message = new Message(getString(R.string.header_attention), getString(R.string.msg_open_link_failed));
        dialog.show(message, buttons);
    }

    @Override
    public LibraryType libraryType() {
        // Fixed answers: the main library, outside add mode and not opened from the plus button;
        // isAddMode feeds CMOpen.Input when an item is opened.
        return LibraryType.MAIN;
    }

    @Override
    public boolean isAddMode() {
        return false;
    }

    @Override
    public boolean isFromPlusButton() {
        return false;
    }
}
