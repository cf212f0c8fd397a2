/*
 * Shows a vertical list of Actions as tappable rows inside an AlertDialog, each row displaying the
 * action's image. show builds the rows, with each row's Action stored as its tag and the row kept
 * in buttons. It then shows the dialog and only afterwards attaches click listeners that perform
 * the tagged action with the given handler. Images are assigned after layout, so a LineGridAction
 * can draw its thumbnail at the measured row width.
 */
package com.zenvozo.cm_symbology;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.core.util.ui.UiUtils;
import com.zenvozo.ade.ui.dialog.Dialog;
import com.zenvozo.ade.ui.screen.Activity;
import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.ActionHandler;
import com.zenvozo.carrymap.controls.core.action.Actions;

import java.util.ArrayList;
import java.util.List;

public class LineDialog extends Dialog {
    /**
     * Rows in action order, filled by onCreateView and read by onSetListeners.
     */
    private List<View> buttons = new ArrayList<>();

    public LineDialog(Activity activity) {
        super(activity, true);
    }

    /**
     * Builds one padded row per action, in the order the actions are listed, and tags each row
     * with its action.
     */
    protected View onCreateView(Actions actions) {
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < actions.size(); i++) {
            final Action action = actions.get(i);

            FrameLayout frameLayout = createRow();
            ImageView imageView = createImage(action);
            frameLayout.addView(imageView);
            frameLayout.setTag(action);
            buttons.add(frameLayout);
            linearLayout.addView(frameLayout);
        }

        return linearLayout;
    }

    private FrameLayout createRow() {
        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int padding = getActivity().getDimensionPixelSize(com.zenvozo.ade.R.dimen.content_padding);
        frameLayout.setPadding(padding, padding, padding, padding);
        Drawable drawable = ADE.getDrawable(R.drawable.selector_line_button);
        UiUtils.setBackground(drawable, frameLayout);
        return frameLayout;
    }

    /**
     * The image is neither clickable nor focusable, so taps fall through to the row's click
     * listener. Its height comes from the line_dialog_row_height dimension.
     */
    private ImageView createImage(final Action action) {
        final ImageView imageView = new ImageView(getActivity());
        int height = getActivity().getDimensionPixelSize(R.dimen.line_dialog_row_height);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height));
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setClickable(false);
        imageView.setFocusable(false);
        imageView.setFocusableInTouchMode(false);

        // The image width is only known after layout. A LineGridAction gets that width before its
        // image is drawn. This listener stays registered, so the image is rebuilt on every later
        // layout pass as well.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (action instanceof LineGridAction) {
                    ((LineGridAction) action).setWidth(imageView.getWidth());
                }
                imageView.setImageDrawable(action.getImage());
            }
        });

        return imageView;
    }


    /**
     * Each click reads the Action back from the row's tag and performs it with the handler and
     * null data.
     */
    private void onSetListeners(final ActionHandler handler) {
        for (int i = 0; i < buttons.size(); i++) {
            View view = buttons.get(i);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Action) view.getTag()).perform(handler, null);
                }
            });
        }
    }

    /**
     * The dialog gets an empty title and message. Listeners are attached only after show, using
     * the rows that onCreateView collected.
     */
    public void show(Actions actions, ActionHandler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = onCreateView(actions);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        Message message = new Message("", "");
        setMessage(message, dialog);
        show(dialog);
        onSetListeners(handler);
    }
}
