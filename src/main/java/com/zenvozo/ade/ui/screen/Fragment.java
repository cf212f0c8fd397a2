package com.zenvozo.ade.ui.screen;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import com.zenvozo.ade.core.bind.BindHelper;
import com.zenvozo.ade.core.bind.Binder;
import com.zenvozo.ade.core.bind.bindable.IBindable;
import com.zenvozo.ade.core.dispose.DisposeHelper;
import com.zenvozo.ade.core.util.keyboard.KeyboardUtils;
import com.zenvozo.ade.core.util.ui.UiUtils;
import com.zenvozo.ade.core.util.ui.Visibility;
import com.zenvozo.ade.ui.screen.event.fragment.FragmentEvent;
import com.zenvozo.ade.ui.screen.event.fragment.FragmentListener;

/**
 * <p>
 * 片段节点
 * </p>
 * The view comes from the layout named by the Layout annotation; once it exists the hooks run in
 * the order of Activity: onFragmentCreate, onFindViews, onPostFindViews, onSetListeners,
 * onPostSetListeners, onLoad. Its host is told when it is shown (started) and hidden (stopped).
 *
 * @param <A> 活动的类型
 */
public class Fragment<A extends Activity> extends androidx.fragment.app.Fragment {

    // Fragment-scoped: disposed in onDestroy, so a retained fragment keeps it across rotation.
    private final DisposeHelper disposeHelper = new DisposeHelper();

    private final BindHelper bindHelper = new BindHelper();

    private Layout layout;

    // onLoad has run for this instance
    private boolean isLoaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = getClass().getAnnotation(Layout.class);
        if (layout != null && UiUtils.deserializeResource(requireContext(), new Pair<>(layout.optionsMenuName(), "menu")) != 0) {
            setHasOptionsMenu(true);
        }
    }

    /**
     * Inflates the layout named by the annotation; without one the fragment has no view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutRes = layout == null ? 0 : UiUtils.deserializeResource(requireContext(), new Pair<>(layout.layoutName(), "layout"));
        if (layoutRes == 0) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        return inflater.inflate(layoutRes, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onFragmentCreate(savedInstanceState);
        onFindViews();
        onPostFindViews(savedInstanceState);
        onSetListeners();
        onPostSetListeners(savedInstanceState);
        // isFirst is false when a retained instance gets a new view.
        boolean isFirst = !isLoaded;
        isLoaded = true;
        onLoad(savedInstanceState, isFirst);
    }

    /**
     * 重写以下方法以初始化
     * 注：第一个调用
     */
    protected void onFragmentCreate(Bundle savedInstanceState) {
    }

    protected void onFindViews() {
    }

    protected void onPostFindViews(Bundle savedInstanceState) {
    }

    protected void onSetListeners() {
    }

    protected void onPostSetListeners(Bundle savedInstanceState) {
    }

    /**
     * @param isFirst true the first time for this instance, false when its view is made again
     */
    protected void onLoad(Bundle savedInstanceState, boolean isFirst) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        int menuRes = layout == null ? 0 : UiUtils.deserializeResource(requireContext(), new Pair<>(layout.optionsMenuName(), "menu"));
        if (menuRes != 0) {
            inflater.inflate(menuRes, menu);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() instanceof FragmentListener) {
            ((FragmentListener) getActivity()).onShowFragment(new FragmentEvent(this));
        }
    }

    @Override
    public void onStop() {
        if (getActivity() instanceof FragmentListener) {
            ((FragmentListener) getActivity()).onHideFragment(new FragmentEvent(this));
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        bindHelper.unbindAll();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        bindHelper.dispose();
        disposeHelper.disposeAll();
        super.onDestroy();
    }

    @SuppressWarnings("unchecked")
    public A getCastActivity() {
        return (A) getActivity();
    }

    public View findViewById(int id) {
        return getView() == null ? null : getView().findViewById(id);
    }

    public DisposeHelper getDisposeHelper() {
        return disposeHelper;
    }

    /**
     * The dispose helper of the current activity instance, or null while detached.
     */
    public DisposeHelper getActivityDisposeHelper() {
        A activity = getCastActivity();
        return activity == null ? null : activity.getActivityDisposeHelper();
    }

    public KeyboardUtils getKeyboardUtils() {
        return getCastActivity().getKeyboardUtils();
    }

    /**
     * One binder per bindable class for this fragment; its views are unbound with the view.
     */
    public <Source> Binder<Source> obtainBinder(IBindable<Source> bindable) {
        return bindHelper.obtainBinder(bindable.getClass().getName(), bindable);
    }

    public int getInteger(int id) {
        return getResources().getInteger(id);
    }

    public int getDimensionPixelSize(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    public int getColor(int id) {
        return ContextCompat.getColor(requireContext(), id);
    }

    public void setVisibility(boolean visible, View... views) {
        UiUtils.setVisibility(Visibility.g(visible), views);
    }

    /**
     * Whether the touch (screen coordinates) is on the view of this fragment that has the focus,
     * such as a text field being edited.
     */
    public boolean isOnView(MotionEvent event) {
        View view = getView() == null ? null : getView().findFocus();
        if (view == null) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = event.getRawX() - location[0];
        float y = event.getRawY() - location[1];
        return x >= 0 && x < view.getWidth() && y >= 0 && y < view.getHeight();
    }

    public void startActivity(Intent intent, int nextEnterResId, int nextExitResId) {
        startActivity(intent, ActivityOptionsCompat.makeCustomAnimation(requireContext(), nextEnterResId, nextExitResId).toBundle());
    }

    /** Closes the activity that holds this fragment (with its finish animation). */
    public void finish() {
        getCastActivity().finish();
    }

    public void startActivityForResult(Intent intent, int requestCode, int nextEnterResId, int nextExitResId) {
        startActivityForResult(intent, requestCode, ActivityOptionsCompat.makeCustomAnimation(requireContext(), nextEnterResId, nextExitResId).toBundle());
    }
}
