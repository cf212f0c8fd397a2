/*
 * Hosts the symbology editor for one GPKG map layer and picks the editor fragment from the symbol
 * type: SIMPLE shows SingleSymbolFragment and UNIQUE_VALUE shows CategoryFragment, both given the
 * layer through their arguments. The type comes from the intent, is replaced by saved state after
 * recreation, and changes when ChooseSymbologyActivity returns a new one, which rebuilds the
 * fragment. On finish the current fragment, reached through the SymbologyFragment interface, saves
 * before the activity closes.
 */
package com.zenvozo.cm_symbology;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvozo.ade.ui.screen.Fragment;
import com.zenvozo.ade.ui.screen.Layout;
import com.zenvozo.carrymap.sdk.carto.SymbolAssigner;
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer;
import com.zenvozo.cm_basic.BasicActivity;

/**
 * 符号化界面的Activity。
 */
@Layout(layoutName = "act_symbology", toolbarName = "tool_bar")
public class SymbologyActivity extends BasicActivity {
    private static final String TAG = SymbologyActivity.class.getName();
    /**
     * Marks results coming back from ChooseSymbologyActivity in onActivityResult.
     */
    private static final int REQUEST_CODE_CHOOSE_SYMBOLOGY = 1;

    public static final String KEY_INTENT_CAPTION = TAG + ".key_intent_caption";
    public static final String KEY_INTENT_MAP_LAYER = TAG + ".key_intent_map_layer";
    /**
     * Reused as the key in the saved-state Bundle and in both the request to and the result from
     * ChooseSymbologyActivity.
     */
    public static final String KEY_INTENT_SYMBOL_TYPE = TAG + ".key_intent_symbol_type";

    private String caption;
    private GPKGMapLayer gpkgMapLayer;
    private SymbolAssigner.Type symbolType;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        this.setFinishAnimation(com.zenvozo.ade.R.anim.act_slide_in_right, com.zenvozo.ade.R.anim.act_slide_out_right);
        this.readArguments();

        // Saved state wins over the intent because the type may have been changed through the
        // chooser before the activity was recreated.
        if (savedInstanceState != null) {
            this.symbolType = (SymbolAssigner.Type)savedInstanceState.getSerializable(KEY_INTENT_SYMBOL_TYPE);
        }
    }

    /**
     * 读取传入参数。
     */
    private void readArguments() {
        Intent intent = this.getIntent();
        // Without an intent, the caption, layer and type all stay null.
        if (intent != null) {
            this.caption = intent.getStringExtra(KEY_INTENT_CAPTION);
            this.gpkgMapLayer = (GPKGMapLayer)intent.getSerializableExtra(KEY_INTENT_MAP_LAYER);
            this.symbolType = (SymbolAssigner.Type)intent.getSerializableExtra(KEY_INTENT_SYMBOL_TYPE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(KEY_INTENT_SYMBOL_TYPE, this.symbolType);
    }

    @Override
    protected void onPostFindViews(Bundle savedInstanceState) {
        super.onPostFindViews(savedInstanceState);

        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The caption is optional; without it the title set by the base class is kept.
        if (this.caption != null) {
            this.setTitle(this.caption);
        }
    }

    @Override
    protected void onFirstLoad() {
        super.onFirstLoad();

        this.invalidateSymbolType();
    }

    /**
     * 刷新符号化类型。
     */
    private void invalidateSymbolType() {
        Bundle argument = new Bundle();
        // Any type other than SIMPLE and UNIQUE_VALUE adds no fragment and leaves the container as
        // it was.
        switch (this.symbolType) {
            case SIMPLE:
                argument.putSerializable(SingleSymbolFragment.KEY_BUNDLE_MAP_LAYER, this.gpkgMapLayer);
                this.setFragment(new SingleSymbolFragment(), argument);
                break;
            case UNIQUE_VALUE:
                argument.putSerializable(CategoryFragment.KEY_BUNDLE_MAP_LAYER, this.gpkgMapLayer);
                this.setFragment(new CategoryFragment(), argument);
                break;
            default:
                break;
        }
    }

    /**
     * 获取内容Fragment。
     */
    private <T extends Fragment & SymbologyFragment> T getFragment() {
        // Unchecked cast of whatever is in the content container; it returns null when the
        // container is empty.
        return (T)this.getSupportFragmentManager().findFragmentById(R.id.act_symbology_frm_content);
    }

    /**
     * 设置内容Fragment
     */
    private <T extends Fragment & SymbologyFragment> void setFragment(T fragment , Bundle parameter) {
        fragment.setArguments(parameter);

        FragmentManager manager = this.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // replace removes any previous editor from the container, and the fragment is tagged with
        // its class name.
        transaction.replace(R.id.act_symbology_frm_content, fragment, fragment.getClass().getName());
        transaction.commit();
    }

    /**
     * 修改符号化类型。
     */
    public void changeSymbology() {
        // The chooser receives the current layer and type; its answer is handled in
        // onActivityResult under REQUEST_CODE_CHOOSE_SYMBOLOGY.
        Intent intent = new Intent(this, ChooseSymbologyActivity.class);
        intent.putExtra(KEY_INTENT_MAP_LAYER, this.gpkgMapLayer);
        intent.putExtra(KEY_INTENT_SYMBOL_TYPE, this.symbolType);

        this.startActivityForResult(intent, REQUEST_CODE_CHOOSE_SYMBOLOGY, com.zenvozo.ade.R.anim.act_slide_in_left
                , com.zenvozo.ade.R.anim.act_slide_out_left);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        if (item.getItemId() != android.R.id.home) {
            return false;
        }

        this.finish();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only an OK result from the chooser changes the type and rebuilds the editor; a cancelled
        // choice keeps the current one.
        if (requestCode == REQUEST_CODE_CHOOSE_SYMBOLOGY && resultCode == Activity.RESULT_OK) {
            this.symbolType = (SymbolAssigner.Type)intent.getSerializableExtra(KEY_INTENT_SYMBOL_TYPE);
            this.invalidateSymbolType();
        }

        // Results are forwarded only to SingleSymbolFragment; since commit runs asynchronously,
        // this lookup can still find the fragment that was present before a rebuild.
        Fragment symbologyFragment = this.getFragment();
        if (symbologyFragment instanceof SingleSymbolFragment) {
            symbologyFragment.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void finish() {
        // The current editor saves before the activity closes; an empty container is skipped.
        SymbologyFragment symbologyFragment = this.getFragment();
        if (symbologyFragment != null) {
            symbologyFragment.onSave();
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through finish so the editor saves, the same as the home button.
        this.finish();
    }
}
