/*
 * Base fragment that owns a share view for as long as it is attached. It also gives share
 * components its dispose helper and activity. The share view is created in onAttach and cleared in
 * onDetach, so presentShare and presentShareSource must run only while the fragment is attached;
 * otherwise they throw a NullPointerException.
 */
package com.zenvozo.carrymap.base.ui;

import android.content.Context;

import com.zenvozo.ade.core.dispose.DisposeHelper;
import com.zenvozo.cm_basic.BasicActivity;
import com.zenvozo.cm_basic.BasicFragment;
import com.zenvozo.cm_share.IShareAccessory;
import com.zenvozo.cm_share.IShareInteractor;
import com.zenvozo.cm_share.IShareSource;
import com.zenvozo.cm_share.IShareView;
import com.zenvozo.cm_share.SharePresenter;
import com.zenvozo.cm_share.ShareView;

public class Fragment<A extends BasicActivity<?>> extends BasicFragment<A> implements IShareAccessory {
    private IShareView shareView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Created on attach rather than at construction because it needs the host activity.
        shareView = new ShareView(getCastActivity());
    }

    @Override
    public DisposeHelper getDisposeBag() {
        return getDisposeHelper();
    }

    @Override
    public BasicActivity<?> getAct() {
        return getCastActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Detached before the reference is dropped, so the view can release what it holds.
        shareView.detach();
        shareView = null;
    }

    public void presentShare(IShareInteractor interactor) {
        shareView.onFinishInflate(new SharePresenter(interactor));
    }

    public void presentShareSource(IShareSource source) {
        // A null share source is ignored silently, while presentShare passes its interactor on
        // without any check.
        if (source != null) {
            shareView.onFinishInflate(new SharePresenter(source));
        }
    }
}
