package com.zenvozo.ade.core.util.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zenvozo.ade.core.ADE;

import java.util.Arrays;

public final class UiUtils {

    /**
     * The id of a resource given by name and type (first and second of the pair), or 0 when
     * there is none, as for an empty name.
     */
    public static int deserializeResource(Context context, Pair<String, String> resource) {
        return context.getResources().getIdentifier(resource.first, resource.second, context.getPackageName());
    }

    public static float dipToPixel(Context context, float dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    /**
     * A null drawable removes the background.
     */
    public static void setBackground(Drawable drawable, View view) {
        view.setBackground(drawable);
    }

    public static View getRootView(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    public static int getStatusBarHeight() {
        int resourceId = ADE.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? ADE.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * A null string reads as empty.
     */
    public static String getCorrectString(String string) {
        return string == null ? "" : string;
    }

    public static String getCorrectString(String correctString, String emptyString) {
        return correctString == null || correctString.isEmpty() ? emptyString : correctString;
    }

    /**
     * True only when every view is visible.
     */
    public static boolean isVisible(View... views) {
        for (View view : views) {
            if (view.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    public static void setVisibility(Visibility visibility, View... views) {
        for (View view : views) {
            view.setVisibility(visibility.value);
        }
    }

    public static void setVisibility(boolean visible, View... views) {
        setVisibility(Visibility.g(visible), views);
    }

    /**
     * Gives the specific view the target visibility and the other views the opposite (VISIBLE
     * against INVISIBLE or GONE, GONE against VISIBLE).
     */
    public static void switchVisibility(Visibility targetVisibility, View specificView, View... otherViews) {
        switchVisibility(targetVisibility, new View[]{specificView}, otherViews);
    }

    public static void switchVisibility(Visibility targetVisibility, View[] specificViews, View... otherViews) {
        setVisibility(targetVisibility, specificViews);
        setVisibility(targetVisibility == Visibility.VISIBLE ? Visibility.GONE : Visibility.VISIBLE, otherViews);
    }

    /**
     * A rounded background with a soft shadow on the side given by gravity (TOP, BOTTOM or
     * CENTER_VERTICAL); the view is switched to software drawing, which shadow layers need.
     */
    public static Drawable generateBackgroundWithShadow(View view, int backgroundColor, float cornerRadius, int shadowColor, int elevation, int shadowGravity) {
        float[] radii = new float[8];
        Arrays.fill(radii, cornerRadius);

        int dy;
        Rect padding = new Rect(elevation, elevation, elevation, elevation);
        switch (shadowGravity) {
            case Gravity.TOP:
                dy = -elevation / 3;
                padding.top = elevation * 3 / 2;
                break;
            case Gravity.BOTTOM:
                dy = elevation / 3;
                padding.bottom = elevation * 3 / 2;
                break;
            default:
                dy = 0;
                break;
        }

        ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(radii, null, null));
        shape.getPaint().setColor(backgroundColor);
        shape.getPaint().setStyle(Paint.Style.FILL);
        shape.getPaint().setShadowLayer(cornerRadius, 0, dy, shadowColor);
        shape.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, shape.getPaint());

        LayerDrawable drawable = new LayerDrawable(new Drawable[]{shape});
        drawable.setLayerInset(0, padding.left, padding.top, padding.right, padding.bottom);
        return drawable;
    }
}
