/*
 * Base activity that builds its screen from a Layout annotation and a fixed sequence of hook
 * methods. onCreate first attaches a retained headless fragment, which holds a binder helper, a
 * dispose helper and a key-value map that outlive configuration recreation. It then inflates the
 * layout resolved by name and calls the hooks in order. Touch, fragment show/hide and back events
 * pass through generator objects, so added listeners can consume them before the default handling
 * runs. Finish animations stored by setFinishAnimation are applied on finish and home. On Android
 * 13+ a back callback routes into onBackPressed, and on Android 15+ the decor view is padded by
 * the largest system insets.
 */
package com.zenvozo.ade.ui.screen;

import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.app.NavUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvozo.ade.core.bind.BindHelper;
import com.zenvozo.ade.core.bind.Binder;
import com.zenvozo.ade.core.bind.bindable.IBindable;
import com.zenvozo.ade.core.dispose.DisposeHelper;
import com.zenvozo.ade.core.util.keyboard.KeyboardUtils;
import com.zenvozo.ade.core.util.ui.UiUtils;
import com.zenvozo.ade.core.util.ui.Visibility;
import com.zenvozo.ade.ui.screen.event.back.BackEvent;
import com.zenvozo.ade.ui.screen.event.back.BackGenerator;
import com.zenvozo.ade.ui.screen.event.back.OnBackListener;
import com.zenvozo.ade.ui.screen.event.dispatch.DispatchEvent;
import com.zenvozo.ade.ui.screen.event.dispatch.DispatchGenerator;
import com.zenvozo.ade.ui.screen.event.dispatch.OnDispatchListener;
import com.zenvozo.ade.ui.screen.event.fragment.FragmentEvent;
import com.zenvozo.ade.ui.screen.event.fragment.FragmentGenerator;
import com.zenvozo.ade.ui.screen.event.fragment.FragmentListener;
import com.zenvozo.ade.ui.screen.event.fragment.frgnative.NativeFragmentEvent;
import com.zenvozo.ade.ui.screen.event.fragment.frgnative.NativeFragmentGenerator;
import com.zenvozo.ade.ui.screen.event.fragment.frgnative.NativeFragmentListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * 活动节点
 * </p>
 *
 * @param <Application> 应用程序的类型
 *
 */
public abstract class Activity<Application extends com.zenvozo.ade.core.Application> extends AppCompatActivity implements NativeFragmentListener, FragmentListener {

    /**
     * A fragment with no view, kept across activity recreation by setRetainInstance. Activity
     * locates it through its class-name tag and delegates its retained-instance, binder and
     * dispose methods to it.
     */
    public static class RetainFragment extends androidx.fragment.app.Fragment {
        private final BindHelper bindHelper = new BindHelper();
        private final DisposeHelper disposeHelper = new DisposeHelper();
        /**
         * Not final because onDestroy sets it to null after clearing it.
         */
        private Map<String, Object> configInstanceMap = new HashMap<>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Because the instance is retained, this fragment's onDestroy runs only on final
            // teardown, not on each configuration change.
            setRetainInstance(true);
        }

        private <Type> Type getRetainInstance(String key) {
            return (Type) configInstanceMap.get(key);
        }

        /**
         * Behaves like Map.put: it returns the previous value for the key, or null if there was
         * none, cast to the caller's type.
         */
        private <Type> Type putRetainInstance(String key, Object instance) {
            Object oldInstance = configInstanceMap.get(key);
            configInstanceMap.put(key, instance);
            return (Type) oldInstance;
        }

        private <Type> Type removeRetainInstance(String key) {
            return (Type) configInstanceMap.remove(key);
        }

        private BindHelper getBindHelper() {
            return bindHelper;
        }

        private DisposeHelper getDisposeHelper() {
            return disposeHelper;
        }

        /**
         * Runs once, when the retained fragment is finally destroyed, and releases the binders,
         * the disposables and the map in that order.
         */
        @Override
        public void onDestroy() {
            bindHelper.dispose();
            disposeHelper.disposeAll();
            configInstanceMap.clear();
            configInstanceMap = null;
            super.onDestroy();
        }

        @Override
        public void onDetach() {
            // Detach happens on every activity recreation, while onDestroy does not, so bindings
            // are dropped here unless the helper was already disposed.
            if(!bindHelper.isDispose()) {
                bindHelper.unbindAll();
            }
            super.onDetach();
        }
    }

    // 关闭处理节点
    private final DisposeHelper disposeHelper = new DisposeHelper();

    // 触摸事件
    private final DispatchGenerator dispatchGenerator = new DispatchGenerator();

    // Android 原生 Fragment 事件
    private final NativeFragmentGenerator nativeFragmentGenerator = new NativeFragmentGenerator();

    // Androidx Fragment 事件
    private final FragmentGenerator fragmentGenerator = new FragmentGenerator();

    // Back 事件
    private final BackGenerator backGenerator = new BackGenerator();

    // Layout 注解
    private Layout layout;

    // 保留Fragment 实例
    private RetainFragment retainFragment;

    // 标题栏
    private Toolbar toolbar;

    // 完成动画效果
    private int enterResId, exitResId;

    // 软键盘管理类
    private KeyboardUtils keyboardUtils;

    // 返回事件
    private OnBackInvokedCallback backCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On Android 13+ back presses arrive through this callback. It is unregistered in
        // onDestroy.
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backCallback = new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    handleBackPress();
                }
            };
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    backCallback
            );
        }

        // 创建保留的Fragment实例
        createRetainFragment(savedInstanceState);

        // 创建输入法管理帮助类实例
        keyboardUtils = new KeyboardUtils(this, new Handler());

        // 获取布局信息
        layout = getClass().getAnnotation(Layout.class);
        // Without the annotation, onCreate returns before setContentView, every hook and the
        // insets listener, leaving layout null; onCreateOptionsMenu checks for that.
        if(layout == null) {
            Log.w(getClass().getName(), "Not annotated layout resources id.");
            return;
        }

        // 开始布局
        setContentView(UiUtils.deserializeResource(this, new Pair<>(layout.layoutName(), "layout")));

        // Hooks run in this order: create, find views, post find views, set listeners, post set
        // listeners, onFirstLoad only when there is no saved state, and onLoad every time.
        onActivityCreate(savedInstanceState);
        onFindViews();
        onPostFindViews(savedInstanceState);
        onSetListeners();
        onPostSetListeners(savedInstanceState);
        if (savedInstanceState == null) {
            onFirstLoad();
        }
        onLoad(savedInstanceState);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    // Takes the per-side maximum over all inset types. For example, status bars
                    // top 24, navigation bars bottom 48 and ime bottom 300 give padding top 24 and
                    // bottom 300.
                    Insets maxInsets = Insets.of(0, 0, 0, 0);
                    ArrayList<Insets> insetsList = new ArrayList<>();
                    insetsList.add(insets.getInsets(WindowInsetsCompat.Type.statusBars()));
                    insetsList.add(insets.getInsets(WindowInsetsCompat.Type.navigationBars()));
                    insetsList.add(insets.getInsets(WindowInsetsCompat.Type.captionBar()));
                    insetsList.add(insets.getInsets(WindowInsetsCompat.Type.ime()));
                    insetsList.add(insets.getInsets(WindowInsetsCompat.Type.displayCutout()));
                    insetsList.add(insets.getInsets(WindowInsetsCompat.Type.systemBars()));
                    for(Insets i : insetsList) {
                        maxInsets = Insets.max(maxInsets, i);
                    }
                    v.setPadding(maxInsets.left, maxInsets.top, maxInsets.right, maxInsets.bottom);
                    // Darkens the decor background with a grey filter wherever the padding exposes
                    // it.
                    v.getBackground().setColorFilter(Color.argb(255, 180, 180, 180), PorterDuff.Mode.DARKEN);
                    // Returning CONSUMED stops the child views from receiving and applying the
                    // same insets again.
                    return WindowInsetsCompat.CONSUMED;
                }
            });
        }
    }

    /**
     * On first launch the fragment is added and executePendingTransactions attaches it
     * immediately, so it is usable by the hooks in the same onCreate. After recreation the
     * FragmentManager already holds it, and it is found by tag.
     */
    private void createRetainFragment(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            retainFragment = new RetainFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(retainFragment, RetainFragment.class.getName());
            fragmentTransaction.commit();
            fragmentManager.executePendingTransactions();
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(RetainFragment.class.getName());
        }
    }

    /**
     * 重写以下方法以初始化
     * 注：第一个调用
     * @param savedInstanceState 保存实例状态
     */
    protected void onActivityCreate(Bundle savedInstanceState) {
    }

    /**
     * 重写以下方法以查找视图组件
     */
    protected void onFindViews() {
        // The toolbar is looked up by name as an "id" resource; a result of 0 means no match, and
        // no action bar is set.
        int toolbarRes = UiUtils.deserializeResource(this, new Pair<>(layout.toolbarName(), "id"));
        if (toolbarRes != 0) {
            toolbar = findViewById(toolbarRes);
            setSupportActionBar(toolbar);
        }
    }

    /**
     * 重写以下方法以执行查找组件方法后的操作
     * @param savedInstanceState 保存实例状态
     */
    protected void onPostFindViews(Bundle savedInstanceState) {
    }

    /**
     * 重写以下方法以设置监听器
     */
    protected void onSetListeners() {
    }

    /**
     * 重写以下方法以执行设置监听器方法后的操作
     * @param savedInstanceState 保存实例状态
     */
    protected void onPostSetListeners(Bundle savedInstanceState) {
    }

    /**
     * 重写以下方法以执行首次加载
     */
    protected void onFirstLoad() {
    }

    /**
     * 重写以下方法以执行加载<br>
     * 总是在首次加载后调用
     * @param savedInstanceState 保存实例状态
     */
    protected void onLoad(Bundle savedInstanceState) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When layout is null or no menu resolves, the result of super is returned unchanged.
        // Otherwise the menu is inflated and true shows it.
        int menuRes = layout == null ? 0 : UiUtils.deserializeResource(this, new Pair<>(layout.optionsMenuName(), "menu"));
        boolean isCreate = super.onCreateOptionsMenu(menu);
        if (menuRes != 0) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(menuRes, menu);
            return true;
        }

        return isCreate;
    }

    /**
     * 分发触摸事件
     *
     * @param event 运动事件
     *
     * @return 如果这个事件被消耗，则为真
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        DispatchEvent dispatchEvent = new DispatchEvent(this, event);
        // When a listener consumes the event, super is skipped and the views never see the touch.
        return dispatchGenerator.fireDispatch(dispatchEvent) || super.dispatchTouchEvent(event);
    }

    public Application getCastApplication() {
        // Unchecked cast: it fails only when the application context is not of the Application
        // type parameter.
        return (Application) super.getApplicationContext();
    }

    public KeyboardUtils getKeyboardUtils() {
        return keyboardUtils;
    }

    public Layout getLayout() {
        return layout;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public int getInteger(int id) {
        return getResources().getInteger(id);
    }

    public int getDimensionPixelSize(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    public boolean isVisible(View... views) {
        return UiUtils.isVisible(views);
    }

    public void setVisibility(Visibility visibility, View... views) {
        UiUtils.setVisibility(visibility, views);
    }

    public void switchVisibility(Visibility targetVisibility, View specificView, View... otherView) {
        UiUtils.switchVisibility(targetVisibility, specificView, otherView);
    }

    public void switchVisibility(Visibility targetVisibility, View[] specificViews, View... otherViews) {
        UiUtils.switchVisibility(targetVisibility, specificViews, otherViews);
    }

    public String getCorrectString(String string) {
        return UiUtils.getCorrectString(string);
    }

    public String getCorrectString(String correctString, String emptyString) {
        return UiUtils.getCorrectString(correctString, emptyString);
    }

    /**
     * 获取状态栏高度
     * 状态栏透明化/应用缩放后需要重新设置距离顶端的距离
     *
     * @return 高度
     */
    public int getStatusBarHeight() {
        // Reads the platform's status_bar_height dimension by name and falls back to 0 when the
        // resource is absent.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * 适配透明化 ToolBar
     * @param targetCode 目标安卓版本
     */
    protected void fixTranslucentToolBar(int targetCode) {
        if(Build.VERSION.SDK_INT >= targetCode) {
            if(toolbar != null) {
                // Replaces the toolbar's top margin with the status bar height while keeping the
                // other margins.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, getStatusBarHeight(), layoutParams.rightMargin, layoutParams.bottomMargin);
            }
        }
    }

    /**
     * 适配透明化 View
     * @param targetCode 目标安卓版本
     */
    public void fixTranslucentView(int targetCode, View... views) {
        if(Build.VERSION.SDK_INT >= targetCode) {
            for(View view : views) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                // Subtracts the status bar height from each view's current top margin, so each
                // call lowers it again. Every view must have MarginLayoutParams.
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin - getStatusBarHeight(), layoutParams.rightMargin, layoutParams.bottomMargin);
            }
        }
    }

    public void addDispatchListener(OnDispatchListener listener) {
        dispatchGenerator.addListener(listener);
    }

    public void removeDispatchListener(OnDispatchListener listener) {
        dispatchGenerator.removeListener(listener);
    }

    public void addNativeFragmentListener(NativeFragmentListener listener) {
        nativeFragmentGenerator.addListener(listener);
    }

    public void removeNativeFragmentListener(NativeFragmentListener listener) {
        nativeFragmentGenerator.removeListener(listener);
    }

    public void addFragmentListener(FragmentListener listener) {
        fragmentGenerator.addListener(listener);
    }

    public void removeFragmentListener(FragmentListener listener) {
        fragmentGenerator.removeListener(listener);
    }

    public void addBackListener(OnBackListener listener) {
        backGenerator.addListener(listener);
    }

    public void removeBackListener(OnBackListener listener) {
        backGenerator.removeListener(listener);
    }

    /**
     * Values stored here live in the retained fragment, so they survive recreation until that
     * fragment is destroyed.
     */
    public <Type> Type getRetainInstance(String key) {
        return retainFragment.getRetainInstance(key);
    }

    public <Type> Type putRetainInstance(String key, Object instance) {
        return retainFragment.putRetainInstance(key, instance);
    }

    public <Type> Type removeRetainInstance(String key) {
        return retainFragment.removeRetainInstance(key);
    }

    public BindHelper getBindHelper() {
        return retainFragment.getBindHelper();
    }

    /**
     * Binders come from the retained helper, so a tag returns the same binder across recreation.
     */
    public <Source> Binder<Source> obtainBinder(String tag, IBindable<Source> bindable) {
        return retainFragment.getBindHelper().obtainBinder(tag, bindable);
    }

    public <Source> Binder<Source> findBinder(String tag) {
        return retainFragment.getBindHelper().findByTag(tag);
    }

    /**
     * This helper is disposed in this activity's onDestroy, that is, on every recreation, unlike
     * the retained helper returned by getDisposeHelper.
     */
    public DisposeHelper getActivityDisposeHelper() {
        return disposeHelper;
    }

    /**
     * Disposed only when the retained fragment is finally destroyed.
     */
    public DisposeHelper getDisposeHelper() {
        return retainFragment.getDisposeHelper();
    }

    @Override
    public void onShowFragment(NativeFragmentEvent event) {
        // Fragment callbacks received by the activity are re-fired to the listeners registered on
        // the matching generator.
        nativeFragmentGenerator.fireShowFragment(event);
    }

    @Override
    public void onHideFragment(NativeFragmentEvent event) {
        nativeFragmentGenerator.fireHideFragment(event);
    }

    @Override
    public void onShowFragment(FragmentEvent event) {
        fragmentGenerator.fireShowFragment(event);
    }

    @Override
    public void onHideFragment(FragmentEvent event) {
        fragmentGenerator.fireHideFragment(event);
    }

    public void setFinishAnimation(int enterResId, int exitResId) {
        // Stored for later use; overrideFinishAnimation applies them only after finish or home.
        this.enterResId = enterResId;
        this.exitResId = exitResId;
    }

    public void startActivity(Intent intent, int nextEnterResId, int nextExitResId) {
        // The two ids animate the incoming and outgoing activity for this launch only; the stored
        // finish animation is not involved.
        super.startActivity(intent, ActivityOptionsCompat.makeCustomAnimation(this, nextEnterResId, nextExitResId).toBundle());
    }

    public void startActivityForResult(Intent intent, int requestCode, int nextEnterResId, int nextExitResId) {
        super.startActivityForResult(intent, requestCode, ActivityOptions.makeCustomAnimation(this, nextEnterResId, nextExitResId).toBundle());
    }

    public void overrideFinishAnimation() {
        // When both ids are 0 the call is skipped, so the system default transition remains.
        if(enterResId != 0 || exitResId != 0) {
            overridePendingTransition(enterResId, exitResId);
        }
    }

    public void home() {
        // Navigates to the parent activity, then applies the stored finish animation.
        NavUtils.navigateUpFromSameTask(this);
        overrideFinishAnimation();
    }

    @Override
    public void finish() {
        // overridePendingTransition applies to the transition started just before it, so it must
        // follow super.finish.
        super.finish();
        overrideFinishAnimation();
    }

    /**
     * Protected hook for the Android 13+ callback; subclasses can change what a back gesture does
     * without overriding onBackPressed.
     */
    protected void handleBackPress() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back listeners get the event first. If none consumes it, the framework FragmentManager's
        // back stack is popped, and only when that stack is empty does the default back handling
        // run.
        BackEvent backEvent = new BackEvent(this);
        if(!backGenerator.fireBack(backEvent)) {
            if (getFragmentManager().getBackStackEntryCount() != 0) {
                getFragmentManager().popBackStack();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Disposes only the activity-scoped helper; the retained helper lives on in the fragment.
        // The back callback is then unregistered before super.onDestroy.
        disposeHelper.disposeAll();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if(backCallback != null) {
                getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
            }
            backCallback = null;
        }
        super.onDestroy();
    }

}
