/*
 * A preference screen whose xml, options menu and post-view hooks are all driven by the Layout
 * annotation on the concrete subclass. onCreate reads the annotation once into a field, and
 * onCreatePreferences and onCreateOptionsMenu then resolve its names through getResource. A
 * missing annotation is treated like empty names, so no xml or menu is loaded. The container
 * handed to onCreateView is kept for getContainer. finish pops the parent fragment manager's back
 * stack instead of ending the activity.
 */
package com.zenvozo.ade.ui.screen;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityOptionsCompat;
import androidx.preference.PreferenceFragmentCompat;

import com.zenvozo.ade.core.util.ui.UiUtils;

/**
 * <p>
 * 设置片段
 * </p>
 * The preferences come from the xml resource named by the Layout annotation (layoutName); once
 * the view exists the hooks run: onFindPreference, onPostFindPreference, onSetListeners.
 *
 * @param <A> 活动的类型
 */
@SuppressWarnings("rawtypes")
public abstract class SettingsFragment<A extends Activity> extends PreferenceFragmentCompat {

    private Layout layout;

    private ViewGroup container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, because the base class calls onCreatePreferences from there
        // and that method needs layout.
        layout = getClass().getAnnotation(Layout.class);
        super.onCreate(savedInstanceState);
        // The menu is only enabled when its name resolves to a resource, so onCreateOptionsMenu is
        // called only for screens that have one.
        if (getResource(layout == null ? "" : layout.optionsMenuName(), "menu") != 0) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Without a resolvable xml name nothing is set, and the screen shows no preferences.
        int xmlRes = getResource(layout == null ? "" : layout.layoutName(), "xml");
        if (xmlRes != 0) {
            setPreferencesFromResource(xmlRes, rootKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so getContainer can return it later; the framework may pass null here.
        this.container = container;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The hooks run after the preference list view exists. Their order lets
        // onPostFindPreference use what onFindPreference looked up, and listeners are set last.
        onFindPreference();
        onPostFindPreference(savedInstanceState);
        onSetListeners();
    }

    protected void onFindPreference() {
    }

    protected void onPostFindPreference(Bundle savedInstanceState) {
    }

    protected void onSetListeners() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        int menuRes = getResource(layout == null ? "" : layout.optionsMenuName(), "menu");
        if (menuRes != 0) {
            inflater.inflate(menuRes, menu);
        }
    }

    /**
     * The cast is unchecked, and like getActivity it returns null while the fragment is detached.
     */
    @SuppressWarnings("unchecked")
    public A getCastActivity() {
        return (A) getActivity();
    }

    /**
     * The view group this fragment is shown in.
     */
    public ViewGroup getContainer() {
        return container;
    }

    /**
     * Leaves this screen for the previous one on the back stack.
     */
    public void finish() {
        getParentFragmentManager().popBackStack();
    }

    public void startActivityForResult(Intent intent, int requestCode, int nextEnterResId, int nextExitResId) {
        // The two animation resources become an options bundle that is passed to the standard
        // request call.
        startActivityForResult(intent, requestCode, ActivityOptionsCompat.makeCustomAnimation(requireContext(), nextEnterResId, nextExitResId).toBundle());
    }

    /**
     * requireContext throws when the fragment is not attached. A result of 0 means the name did
     * not resolve.
     */
    private int getResource(String name, String type) {
        return UiUtils.deserializeResource(requireContext(), new Pair<>(name, type));
    }
}
