package com.zenvozo.ade.ui.adapter.holder;

import android.content.Context;
import android.view.View;

/**
 * Keeps the views of one adapter row, found once in its root view.
 */
public class ViewsHolder {

    private final View rootView;

    public ViewsHolder(View rootView) {
        this.rootView = rootView;
    }

    public View findViewById(int id) {
        return rootView.findViewById(id);
    }

    public Context getContext() {
        return rootView.getContext();
    }
}
