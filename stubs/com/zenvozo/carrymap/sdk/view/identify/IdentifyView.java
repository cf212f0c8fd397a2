// Stand-in for the map engine's IdentifyView: the web view in which a map file's feature information (its
// HTML description) is shown.
package com.zenvozo.carrymap.sdk.view.identify;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class IdentifyView extends WebView {
    public IdentifyView(Context context) {
        super(context);
    }

    public IdentifyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IdentifyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
