/*
 * Hosts FieldsFragment in a screen whose toolbar has an up button. The title comes from the
 * caption extra, and the map layer extra is copied unchanged into the fragment's arguments on
 * first load. The activity closes with a slide-out-to-the-right animation.
 */
package com.zenvozo.cm_fields;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.zenvozo.ade.ui.screen.Layout;
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer;
import com.zenvozo.cm_basic.BasicActivity;

/**
 * Activity класс отображение полей слоя (FieldsFragment)
 */
@Layout(layoutName = "act_fields", toolbarName = "tool_bar")
public class FieldsActivity extends BasicActivity {

    private static final String TAG = FieldsActivity.class.getName();
    public static final String KEY_INTENT_CAPTION = TAG + ".key_intent_caption";
    /**
     * Shares the fragment's key, so the extra and the fragment argument use the same key string.
     */
    public static final String KEY_INTENT_MAP_LAYER = FieldsFragment.KEY_INTENT_MAP_LAYER;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setFinishAnimation(com.zenvozo.ade.R.anim.act_slide_in_right, com.zenvozo.ade.R.anim.act_slide_out_right);
        String caption = getIntent().getStringExtra(KEY_INTENT_CAPTION);
        // Without a caption the activity keeps its default title.
        if (caption != null) {
            setTitle(caption);
        }
    }

    @Override
    protected void onPostFindViews(Bundle savedInstanceState) {
        super.onPostFindViews(savedInstanceState);
        // The action bar may be missing, so the up button is only enabled when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onFirstLoad() {
        super.onFirstLoad();
        // The layer is null if the extra is absent; it is passed on anyway, and the fragment then
        // skips loading it.
        GPKGMapLayer mapLayer = (GPKGMapLayer) getIntent().getSerializableExtra(KEY_INTENT_MAP_LAYER);
        Bundle arguments = new Bundle();
        arguments.putSerializable(FieldsFragment.KEY_INTENT_MAP_LAYER, mapLayer);
        setFragment(arguments);
    }

    private void setFragment(Bundle arguments) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        FieldsFragment fragment = new FieldsFragment();
        fragment.setArguments(arguments);
        // Replace puts exactly one FieldsFragment in the container, which getFragment later looks
        // up by the container id.
        transaction.replace(R.id.act_fields_frm_content, fragment, FieldsFragment.TAG);
        transaction.commit();
    }

    /**
     * Returns null until the transaction committed in onFirstLoad has run, because commit is
     * asynchronous.
     */
    public FieldsFragment getFragment() {
        return (FieldsFragment) getSupportFragmentManager().findFragmentById(R.id.act_fields_frm_content);
    }

}
