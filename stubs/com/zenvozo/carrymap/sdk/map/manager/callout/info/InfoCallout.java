// Stand-in for the map engine's InfoCallout: the standard callout: a caption and a description from its
// data, an info and a close button, styled by an InfoCallout style (background, stroke, widths, texts).
package com.zenvozo.carrymap.sdk.map.manager.callout.info;

import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvozo.carrymap.sdk.R;
import com.zenvozo.carrymap.sdk.map.manager.callout.Callout;
import com.zenvozo.carrymap.sdk.map.manager.callout.CalloutManager;

public class InfoCallout extends Callout {
    public static final String KEY_BUNDLE_CAPTION = InfoCallout.class.getName() + ".key_bundle_caption";
    public static final String KEY_BUNDLE_DESCRIPTION = InfoCallout.class.getName() + ".key_bundle_description";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.callout_info, container, false);
    }

    @Override
    public void onLoadStyle(int resId) {
        TypedArray a = getContext().obtainStyledAttributes(resId != 0 ? resId : R.style.InfoCallout, R.styleable.InfoCallout);
        try {
            View content = findViewById(R.id.callout_info_lin_content);
            if (a.hasValue(R.styleable.InfoCallout_android_background)) {
                GradientDrawable background = new GradientDrawable();
                background.setColor(a.getColor(R.styleable.InfoCallout_android_background, 0xFFFFFFFF));
                background.setStroke(a.getDimensionPixelSize(R.styleable.InfoCallout_strokeWidth, 0),
                        a.getColor(R.styleable.InfoCallout_strokeColor, 0));
                background.setCornerRadius(getResources().getDimension(R.dimen.callout_info_bg_corner_d) / 2);
                content.setBackground(background);
            }
            content.setMinimumWidth(a.getDimensionPixelSize(R.styleable.InfoCallout_android_minWidth, 0));
            TextView caption = findViewById(R.id.callout_info_txt_caption);
            TextView description = findViewById(R.id.callout_info_txt_description);
            int maxWidth = a.getDimensionPixelSize(R.styleable.InfoCallout_android_maxWidth, 0);
            if (maxWidth > 0) {
                caption.setMaxWidth(maxWidth);
                description.setMaxWidth(maxWidth);
            }
            if (a.hasValue(R.styleable.InfoCallout_captionTextAppearance))
                caption.setTextAppearance(a.getResourceId(R.styleable.InfoCallout_captionTextAppearance, 0));
            if (a.hasValue(R.styleable.InfoCallout_descriptionTextAppearance))
                description.setTextAppearance(a.getResourceId(R.styleable.InfoCallout_descriptionTextAppearance, 0));
            findViewById(R.id.callout_info_btn_close).setVisibility(
                    a.getBoolean(R.styleable.InfoCallout_isShowCloseButton, true) ? View.VISIBLE : View.GONE);
            findViewById(R.id.callout_info_btn_info).setVisibility(
                    a.getBoolean(R.styleable.InfoCallout_isShowInfoButton, false) ? View.VISIBLE : View.GONE);
        } finally {
            a.recycle();
        }
    }

    @Override
    public void onCalloutCreated(CalloutManager calloutManager, Bundle savedInstanceState) {
        findViewById(R.id.callout_info_btn_close).setOnClickListener(v -> calloutManager.hideCallout());
        Bundle data = getArguments() == null ? new Bundle() : getArguments();
        show(findViewById(R.id.callout_info_txt_caption), data.getString(KEY_BUNDLE_CAPTION));
        show(findViewById(R.id.callout_info_txt_description), data.getString(KEY_BUNDLE_DESCRIPTION));
    }

    private static void show(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }
}
