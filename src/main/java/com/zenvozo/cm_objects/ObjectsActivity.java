/*
 * Screen that shows a list of detected objects. On first load it reads a title and a Keeper from
 * the starting intent, sets the title on the toolbar, and places an ObjectsFragment in the content
 * frame with that Keeper in its arguments. The fragment, not the activity, takes the data out of
 * the Keeper. The home button finishes the activity, and the slide animations are registered with
 * setFinishAnimation on create.
 */
package com.zenvozo.cm_objects;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.zenvozo.ade.ui.screen.Layout;
import com.zenvozo.carrymap.controls.core.keeper.Keeper;
import com.zenvozo.cm_basic.BasicActivity;
import com.zenvozo.cm_basic.CMBasic;

/**
 * Parametry wej≈õciowe:<br/>
 * {@link #KEY_INTENT_TITLE}<br/>
 * {@link #KEY_INTENT_KEEPER_DETECT_DATA}<br/>
 */
@Layout(layoutName = "act_objects", toolbarName = "tool_bar")
public class ObjectsActivity extends BasicActivity<CMBasic.Application<?, ?>> {
    private static final String TAG = ObjectsActivity.class.getName();

    public static final String KEY_INTENT_TITLE = ObjectsActivity.class.getName() + ".key_intent_title";
    /**
     * Same string as the fragment's argument key, so the intent extra and the fragment argument
     * share one name.
     */
    public static final String KEY_INTENT_KEEPER_DETECT_DATA = ObjectsFragment.KEY_BUNDLE_KEEPER_DETECT_DATA;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        setFinishAnimation(com.zenvozo.ade.R.anim.act_slide_in_right, com.zenvozo.ade.R.anim.act_slide_out_right);
    }

    @Override
    protected void onPostFindViews(Bundle savedInstanceState) {
        super.onPostFindViews(savedInstanceState);

        // The action bar may be absent, so each call on it is guarded.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onFirstLoad() {
        super.onFirstLoad();

        Intent intent = getIntent();
        String title = intent.getStringExtra(KEY_INTENT_TITLE);
        // Null when the extra is missing; the null is still put into the fragment arguments, and
        // the fragment then reads no data.
        Keeper keeper = (Keeper)intent.getSerializableExtra(KEY_INTENT_KEEPER_DETECT_DATA);
        // Without a title extra, the toolbar keeps its existing title.
        if(title != null && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }

        ObjectsFragment fragment = new ObjectsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ObjectsFragment.KEY_BUNDLE_KEEPER_DETECT_DATA, keeper);
        fragment.setArguments(args);
        // Added under ObjectsFragment.TAG, so the fragment can be looked up by that tag.
        getSupportFragmentManager()
            .beginTransaction()
            .replace(
                R.id.act_objects_frm_content,
                fragment,
                ObjectsFragment.TAG
            )
            .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Up in the toolbar closes this screen rather than navigating to a parent.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
