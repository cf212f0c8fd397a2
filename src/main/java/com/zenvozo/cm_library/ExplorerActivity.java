/*
 * Hosts one explorer fragment in a drawer layout whose end-side drawer opens Settings or About. On
 * first load, an intent that carries data goes to the import controller. Otherwise the fragment
 * class named in the extras is built. A later intent is only imported or, for a search, passed to
 * the current fragment's search view. Mode flags are read from the launch intent's boolean extras
 * each time they are asked for, defaulting to false. setFragment swaps fragments with back-stack
 * entries, and showProgress/hideProgress drive a shared progress dialog.
 */
package com.zenvozo.cm_library;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.ui.controll.drawer.event.toggle.EndDrawerToggle;
import com.zenvozo.ade.ui.dialog.ProgressDialog;
import com.zenvozo.ade.ui.screen.Layout;
import com.zenvozo.cm_about_app.AboutActivity;
import com.zenvozo.cm_basic.BasicActivity;
import com.zenvozo.cm_basic.CMBasic;
import com.zenvozo.cm_open.CMOpen;
import com.zenvozo.cmstandard_settings.SettingsActivity;
import com.google.android.material.navigation.NavigationView;

import java.io.Serializable;

/** Explorer activity. */
@Layout(layoutName = "act_explorer", toolbarName = "tool_bar")
public class ExplorerActivity extends BasicActivity<CMBasic.Application<?, ?>>
        implements Navigation {

    private final static String TAG = ExplorerActivity.class.getName();

    //region Keys

    //region Intent
    public final static String KEY_INTENT_FRAGMENT_CLASS
            = ExplorerActivity.class.getName() + ".key_intent_fragment_class";
    /**
     * Bundle handed unchanged to the first fragment. It is null when the extra is absent.
     */
    public final static String KEY_INTENT_FRAGMENT_ARGUMENTS
            = ExplorerActivity.class.getName() + ".key_intent_fragment_arguments";

    public final static String KEY_INTENT_IS_ADD_MODE
            = ExplorerActivity.class.getName() + ".key_intent_is_add_mode";

    public final static String KEY_INTENT_IS_FROM_PLUS_BUTTON
            = ExplorerActivity.class.getName() + ".key_intent_is_from_plus_button";

    public final static String KEY_INTENT_IS_ADD_BASE_LAYER_MODE
            = ExplorerActivity.class.getName() + ".key_intent_is_add_baselayer_mode";

    /**
     * Read by isMultiChoiceMode, so "selectable" and multi-choice mode are one switch.
     */
    public final static String KEY_INTENT_IS_SELECTABLE
            = ExplorerActivity.class.getName() + ".key_intent_is_selectable";

    //endregion

    //endregion

    //region Views

    protected DrawerLayout drawer;

    /**
     * Created in onPostFindViews, registered as the drawer listener in onSetListeners and exposed
     * through getToggle.
     */
    protected EndDrawerToggle toggle;

    protected NavigationView navigationView;

    /**
     * Created in onFindViews. Once it is disposed, showProgress and hideProgress do nothing.
     */
    private ProgressDialog progressDialog;

    //endregion

    //region BasicActivity

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        setFinishAnimation(com.zenvozo.ade.R.anim.act_slide_in_right, com.zenvozo.ade.R.anim.act_slide_out_right);
    }

    @Override
    protected void onFindViews() {
        super.onFindViews();

        drawer = findViewById(R.id.act_explorer_drawer_layout);
        progressDialog = new ProgressDialog(this);
        navigationView = findViewById(R.id.act_explorer_nav_view);
    }

    @Override
    protected void onPostFindViews(Bundle savedInstanceState) {
        super.onPostFindViews(savedInstanceState);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The toggle works the end-side drawer, the same side onBackPressed checks with
        // Gravity.END.
        this.toggle = new EndDrawerToggle(
                this,
                this.drawer,
                this.getToolbar(),
                R.string.act_main_drawer_open,
                R.string.act_main_drawer_close);
        toggle.setToggleButtonColor(ADE.getColor(R.color.bg_toggle_button));
    }

    @Override
    protected void onSetListeners() {
        super.onSetListeners();

        drawer.addDrawerListener(toggle);
        // Only the settings and about items start activities. Every item, known or not, is
        // reported as handled by returning true.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                if (item.getItemId() == R.id.act_library_settings) {
                    Intent intent = new Intent(
                            ExplorerActivity.this,
                            SettingsActivity.class);
                    ExplorerActivity.this.startActivity(intent,
                            com.zenvozo.ade.R.anim.act_slide_in_left,
                            com.zenvozo.ade.R.anim.act_slide_out_left);
                } else if (item.getItemId() == R.id.act_library_about) {
                    Intent intent = new Intent(
                            ExplorerActivity.this,
                            AboutActivity.class);
                    ExplorerActivity.this.startActivity(intent,
                            com.zenvozo.ade.R.anim.act_slide_in_left,
                            com.zenvozo.ade.R.anim.act_slide_out_left);
                }

                return true;
            }
        });
    }

    @Override
    protected void onFirstLoad() {
        super.onFirstLoad();

        // A null intent makes loadData use getIntent(), and true allows the fragment to be built.
        this.loadData(null, true);
    }

    /**
     * Data on the intent always goes to import and takes precedence over building a fragment.
     * Otherwise, only when loadFragment is true, the class in KEY_INTENT_FRAGMENT_CLASS is built
     * through the fragment factory and placed in the content container, tagged with its class
     * name. A missing class extra returns early. Any exception from the cast, instantiation or
     * commit is swallowed, and the container stays as it was.
     */
    private void loadData(Intent intent, boolean loadFragment) {
        if (intent == null)
            intent = this.getIntent();

        if (intent.getData() != null) {
            CMOpen.controller.tryImport(intent, this, null);
        } else if (loadFragment) {
            Serializable serializable = intent.getSerializableExtra(KEY_INTENT_FRAGMENT_CLASS);
            if (serializable == null) return;

            try {
                // noinspection unchecked
                Class<ExplorerFragment> fragmentClass = (Class<ExplorerFragment>) serializable;
                Bundle arguments = intent.getBundleExtra(KEY_INTENT_FRAGMENT_ARGUMENTS);

                ExplorerFragment fragment =
                        (ExplorerFragment) getSupportFragmentManager()
                                .getFragmentFactory()
                                .instantiate(
                                        getClassLoader(),
                                        fragmentClass.getName());
                // The arguments may be null here if the arguments extra was missing.
                fragment.setArguments(arguments);

                // Unlike setFragment, this adds no back-stack entry, so Back does not pop the
                // first fragment.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.act_explorer_frm_content,
                                fragment,
                                fragmentClass.getName())
                        .commit();
            } catch (Exception ignored) {
            }
        }
    }

    //endregion

    //region Loading

    public void showProgress(Message message) {
        // When the dialog is already visible, only its message changes, so repeated calls never
        // stack dialogs.
        if (!progressDialog.isDispose()) {
            if (progressDialog.isShow()) progressDialog.setMessage(message);
            else progressDialog.show(message);
        }
    }

    public void hideProgress() {
        if (!progressDialog.isDispose()) {
            progressDialog.dismiss();
        }
    }

    //endregion

    //region Back pressed

    @Override
    public void onBackPressed() {
        // An open end drawer takes the Back press first. Only a closed drawer lets the base
        // handling run.
        if (drawer.isDrawerOpen(Gravity.END))
            drawer.closeDrawer(Gravity.END);
        else super.onBackPressed();
    }

    //endregion


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A search intent puts its query into the current fragment's search view and submits it,
        // since the second argument is true.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            getFragment().getSearchView().setQuery(query, true);
        }
        // Passes false, so a new intent can trigger an import but never rebuilds the fragment.
        this.loadData(intent, false);
    }

    /**
     * These flags read getIntent(). onNewIntent here never calls setIntent, so later intents do
     * not change them.
     */
    public boolean isAddMode() {
        return getIntent().getBooleanExtra(ExplorerActivity.KEY_INTENT_IS_ADD_MODE, false);
    }

    public boolean isFromPlusButton() {
        return getIntent().getBooleanExtra(ExplorerActivity.KEY_INTENT_IS_FROM_PLUS_BUTTON, false);
    }

    public boolean isMultiChoiceMode() {
        return getIntent().getBooleanExtra(ExplorerActivity.KEY_INTENT_IS_SELECTABLE, false);
    }

    public boolean isAddBasemapMode() {
        return getIntent().getBooleanExtra(ExplorerActivity.KEY_INTENT_IS_ADD_BASE_LAYER_MODE, false);
    }

    /**
     * Search is shown in every case except when the screen was opened from the plus button.
     */
    public boolean isShowSearch() {
        return !isFromPlusButton();
    }

    @Override
    public EndDrawerToggle getToggle() {
        return toggle;
    }

    @Override
    public ExplorerFragment getFragment() {
        return (ExplorerFragment) getSupportFragmentManager().findFragmentById(R.id.act_explorer_frm_content);
    }

    @Override
    public void setFragment(Class<? extends ExplorerFragment> fragmentClass, Bundle arguments) {
        // Keeps the current fragment's view mode and clears the plus-button flag. For example, if
        // the current fragment is in view mode, the new one gets isViewMode=true and
        // isFromPlusButton=false.
        setFragment(fragmentClass, arguments, getFragment().isViewMode(), false);
    }

    /** Set the fragment explorer<br>
     * Add a transaction to the back stack. */
    @Override
    public void setFragment(Class<? extends ExplorerFragment> fragmentClass,
                            Bundle arguments,
                            boolean isViewMode,
                            boolean isFromPlusButton) {
        // FragmentTransaction.commit throws IllegalStateException after the state is saved, so the
        // request is dropped instead.
        if (getSupportFragmentManager().isStateSaved()) {
            // no transactions once the state has been saved
            return;
        }

        // Writes into the caller's Bundle, so arguments must not be null, and the caller sees
        // these two keys added.
        arguments.putBoolean(ExplorerFragment.KEY_BUNDLE_IS_VIEW_MODE, isViewMode);
        // The plus-button flag is stored in the fragment arguments under the activity's intent
        // key.
        arguments.putBoolean(KEY_INTENT_IS_FROM_PLUS_BUTTON, isFromPlusButton);

        ExplorerFragment fragment =
                (ExplorerFragment) getSupportFragmentManager()
                        .getFragmentFactory()
                        .instantiate(
                                getClassLoader(),
                                fragmentClass.getName());
        fragment.setArguments(arguments);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.act_explorer_frm_content, fragment, fragmentClass.getName());
        // With a back-stack entry, Back restores the previous fragment before finishing the
        // activity.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public boolean isShowRefresh() {
        return false;
    }
}
