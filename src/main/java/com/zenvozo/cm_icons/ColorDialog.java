/*
 * Builds a scrollable grid of color buttons, six per row, from a list of color actions, and either
 * shows it in an alert dialog or returns it as a view. The button whose color equals the starting
 * color starts highlighted. A tap performs that button's action with the handler, then closes the
 * shown dialog or, when it is not shown, moves the highlight. The selected field holds the
 * highlighted button across createView, buildTable and createButton.
 */
package com.zenvozo.cm_icons;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.core.util.ui.UiUtils;
import com.zenvozo.ade.ui.dialog.Dialog;
import com.zenvozo.ade.ui.screen.Activity;
import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.ActionHandler;
import com.zenvozo.carrymap.controls.core.action.Actions;

public class ColorDialog extends Dialog {

    /**
     * Buttons per row; also the divisor for the row count.
     */
    private static final int COLUMNS = 6;

    /**
     * The button now drawn with the selected background; set while buttons are built and on taps
     * when the dialog is not shown.
     */
    private View selected;

    public ColorDialog(Activity ctx) {
        super(ctx, true);
    }

    public View createView(Actions actions, final int color, final ActionHandler handler) {
        ScrollView scrollView = new ScrollView(getActivity());
        int padding = getActivity().getDimensionPixelSize(com.zenvozo.ade.R.dimen.dialog_padding);
        scrollView.setPadding(padding, padding, padding, padding);

        final TableLayout tableLayout = new TableLayout(getActivity());
        tableLayout.setShrinkAllColumns(true);
        tableLayout.setStretchAllColumns(true);
        // Rows round up: with 14 actions, 14 / 6 gives 2 and the remainder of 2 adds a row, so
        // there are 3 rows and the last holds two buttons.
        int NUM_ROWS = actions.size() / COLUMNS;
        if (actions.size() % COLUMNS != 0) {
            NUM_ROWS++;
        }

        buildTable(actions, NUM_ROWS, COLUMNS, color, tableLayout, handler);

        scrollView.addView(tableLayout);
        scrollView.setBackgroundColor(Color.WHITE);

        return scrollView;
    }

    private void buildTable(final Actions actions, int rows, int columns, final int color, TableLayout tableLayout, final ActionHandler handler) {
        // Captured so the click listener can test and finish this dialog.
        final ColorDialog dialog = this;
        for (int row = 0; row < rows; row++) {

            TableRow tableRow = new TableRow(getActivity());

            TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            tableLayoutParams.gravity = Gravity.CENTER;
            if (row != 0) {
                tableLayoutParams.topMargin = getActivity().getDimensionPixelSize(R.dimen.dialog_color_row_margin);
            }
            for (int col = 0; col < columns; col++) {
                // Row-major index: row 1, column 2 is 2 + 1 * 6 = 8.
                final int index = col + (row * columns);
                // Stops filling the last row once the actions run out, leaving it short.
                if (actions.size() <= index) {
                    break;
                }
                final ImageButton button = createButton(actions.get(index), color);
                button.setOnClickListener(new View.OnClickListener() {
                    // The extra handed to perform is the starting color, but ColorAction ignores
                    // it and reports its own color.
                    @Override
                    public void onClick(View v) {
                        ((Action) v.getTag()).perform(handler, color);
                        if (dialog.isShow()) {
                            dialog.finish(0, null);
                        } else {
                            // Resets the previous button's background before marking the tapped
                            // one, so only one looks selected.
                            if (selected != null) {
                                UiUtils.setBackground(ADE.getDrawable(R.drawable.selector_color_button), selected);
                            }
                            UiUtils.setBackground(ADE.getDrawable(R.drawable.selector_selected_color_button), button);
                            selected = button;
                        }
                    }
                });
                TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                tableRow.addView(button, params);
            }
            tableLayout.addView(tableRow, tableLayoutParams);
        }
    }

    private ImageButton createButton(Action action, int color) {
        ImageButton button = new ImageButton(getActivity());
        button.setImageDrawable(action.getImage());
        button.setTag(action);
        int padding = getActivity().getDimensionPixelSize(R.dimen.dialog_color_item_padding);
        button.setPadding(padding, padding, padding, padding);
        Drawable background;
        // Every action must be a ColorAction for this cast; if several match the starting color,
        // the last one built ends up in selected.
        if (color == ((ColorAction) action).getColor()) {
            background = ADE.getDrawable(R.drawable.selector_selected_color_button);
            selected = button;
        } else {
            background = ADE.getDrawable(R.drawable.selector_color_button);
        }
        UiUtils.setBackground(background, button);
        return button;
    }

    /**
     * Entry point for showing the grid as a dialog; a tap then finishes it with result 0.
     */
    public void show(int color, Actions actions, ActionHandler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(createView(actions, color, handler));
        AlertDialog alertDialog = builder.create();
        setMessage(new Message("", ""), alertDialog);
        show(alertDialog);
    }

}
