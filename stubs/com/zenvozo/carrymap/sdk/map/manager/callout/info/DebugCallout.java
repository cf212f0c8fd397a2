// Stand-in for the map engine's DebugCallout: the callout of the location debug mode: the description text
// (InfoCallout.KEY_BUNDLE_DESCRIPTION) alone.
package com.zenvozo.carrymap.sdk.map.manager.callout.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvozo.carrymap.sdk.R;
import com.zenvozo.carrymap.sdk.map.manager.callout.Callout;
import com.zenvozo.carrymap.sdk.map.manager.callout.CalloutManager;

public class DebugCallout extends Callout {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.callout_debug_info, container, false);
    }

    @Override
    public void onCalloutCreated(CalloutManager calloutManager, Bundle savedInstanceState) {
        Bundle data = getArguments();
        ((TextView) getView()).setText(data == null ? "" : data.getString(InfoCallout.KEY_BUNDLE_DESCRIPTION, ""));
    }
}
