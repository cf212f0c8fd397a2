/*
 * Shows a set of actions as a grid of buttons, three to a row, inside a scrolling alert dialog,
 * and runs the chosen action with the caller's handler and data. show builds the content through
 * onCreateView, which sizes the grid and calls buildTable. buildTable makes one view per action
 * through createButton, and each view carries its action as a tag. After the alert dialog is
 * shown, onSetListeners attaches click listeners that read that tag back. Button width, height and
 * padding are kept in fields and read while the view is built, so they must be set before show.
 */
package com.zenvozo.cm_dialog;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.core.util.ui.UiUtils;
import com.zenvozo.ade.ui.dialog.Dialog;
import com.zenvozo.ade.ui.screen.Activity;
import com.zenvozo.ade.ui.view.layout.RelativeLayout;
import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.ActionHandler;
import com.zenvozo.carrymap.controls.core.action.Actions;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to show actions to choose from. The available actions information comes from {@link Actions}.
 */

public class ActionDialog<Type> extends Dialog {

    /**
     * Used both to size the table and to turn an action index into its row and column.
     */
    private static final int COLUMNS = 3;

    private TableLayout tableLayout;
    private Actions actions;
    /**
     * -1 means "not given": createButton then takes the padding from the map_action_dialog_padding
     * dimension instead.
     */
    private int paddingByHeight = -1;

    /**
     * Clickable views in action order, filled by buildTable and read by onSetListeners. For text
     * actions these are the wrapping layouts, not the inner buttons.
     */
    private List<View> buttons;

    /**
     * Zero means unset: onCreateView replaces it with the default dimension. A value set after
     * show does not change a grid that is already built.
     */
    private int width;
    private int height;

    public ActionDialog(Activity activity) {
        super(activity, true);
    }

    public ActionDialog(Activity activity, int paddingByHeight) {
        super(activity, true);
        this.paddingByHeight = paddingByHeight;
    }

    /**
     * Sets необходимую ширину кнопок.
     * @param width ширина кнопки в пикселях.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Sets необходимую высоту кнопок.
     * @param height высота кнопки в пикселях.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    protected View onCreateView(Actions actions, boolean showMessage) {
        if (width == 0) {
            width = ADE.getDimensionPixelSize(R.dimen.map_action_dialog_button_w);
        }
        if (height == 0) {
            height = ADE.getDimensionPixelSize(R.dimen.map_action_dialog_button_h);
        }


        ScrollView scrollView = new ScrollView(getActivity());
        tableLayout = new TableLayout(getActivity());
        // The 16 dp top padding is added only when a message is shown above the grid.
        if (showMessage) {
            tableLayout.setPadding(0, (int) UiUtils.dipToPixel(getActivity(), 16), 0, 0);
        }
        this.actions = actions;

        // Rows are size divided by three, rounded up. With 7 actions, 7 / 3 = 2, plus 1 for the
        // remainder, gives 3 rows, and the last row holds one button.
        int remainder = actions.size() % COLUMNS;
        int rows = actions.size() / COLUMNS;
        if (remainder != 0)
            rows += 1;

        // The minimum size assumes a full grid. With 100 px buttons and 7 actions the table is at
        // least 300 by 300 px, even though the last row is short.
        tableLayout.setMinimumWidth(width * COLUMNS);
        tableLayout.setMinimumHeight(height * rows);
        tableLayout.setShrinkAllColumns(true);
        tableLayout.setStretchAllColumns(true);
        buildTable(rows, COLUMNS);
        scrollView.addView(tableLayout);

        FrameLayout rootView = new FrameLayout(getActivity());
        rootView.addView(scrollView);
        return rootView;
    }

    /**
     * Walks the cells row by row with index = row * columns + column. The break ends the last row
     * once every action has a view.
     */
    private void buildTable(int rows, int columns) {
        buttons = new ArrayList<>();
        for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
            TableRow row = new TableRow(getActivity());
            TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(width * columns, height);
            tableRowParams.gravity = Gravity.CENTER;
            for (int i = 0; i < columns; i++) {
                int actionsIndex = rowIndex * (columns) + i;
                if (actions.size() <= actionsIndex)
                    break;

                Action action = actions.get(actionsIndex);
                View button = createButton(action);
                buttons.add(button);

                TableRow.LayoutParams params = new TableRow.LayoutParams(width, height);
                params.gravity = Gravity.CENTER_VERTICAL;

                row.addView(button, params);
            }
            tableLayout.addView(row, tableRowParams);
        }
    }

    private View createButton(Action action) {
        String text = action.getDescription();
        Drawable icon = action.getImage();
        View button;
        // A missing or empty description gives an icon-only button. Otherwise it is a text button
        // with the icon above the text.
        if (text == null || text.isEmpty()) {
            button = imageButton(icon);
            button.setEnabled(action.isEnable());
        } else
            button = textButton(action, text, icon);
        int padding = paddingByHeight != -1 ? paddingByHeight : ADE.getDimensionPixelSize(R.dimen.map_action_dialog_padding);
        button.setPadding(padding, 0, padding, 0);

        UiUtils.setBackground(ADE.getDrawable(R.drawable.selector_action_button), button);
        // The action is kept as the tag because the click listener attached later reads it back
        // from the clicked view.
        button.setTag(action);
        return button;
    }

    private View textButton(Action action, String text, Drawable icon) {
        RelativeLayout rl = new RelativeLayout(getActivity());
        android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(android.widget.RelativeLayout.CENTER_IN_PARENT, android.widget.RelativeLayout.TRUE);
        final Button button = new Button(getActivity());

        UiUtils.setBackground(null, button);
        button.setText(text);
        // Long descriptions wrap to at most three lines and are cut at the end with an ellipsis.
        button.setMaxLines(3);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ADE.getDimensionPixelSize(com.zenvozo.ade.R.dimen.font_size_m2));
        button.setAllCaps(false);
        button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        button.setCompoundDrawablePadding(ADE.getDimensionPixelSize(com.zenvozo.ade.R.dimen.drawable_padding));
        rl.addView(button, params);

        // The inner button is neither focusable nor clickable, so touches reach the wrapping
        // layout, which is the view that gets the click listener.
        button.setFocusable(false);
        button.setClickable(false);
        setEnabled(action, rl, button);

        return rl;
    }

    /**
     * The wrapper and the inner button get the same enabled state, so both reflect the action's
     * state.
     */
    private void setEnabled(Action action, RelativeLayout rl, View button) {
        boolean isEnable = action.isEnable();
        rl.setEnabled(isEnable);
        button.setEnabled(isEnable);
    }

    private ImageButton imageButton(Drawable icon) {
        ImageButton button = new ImageButton(getActivity());
        button.setImageDrawable(icon);
        return button;
    }

    /**
     * Must run after the alert dialog is shown, because AlertDialog creates its buttons only then.
     * The negative button is tagged with its button code and routed to this dialog's own click
     * handling. Each action view performs its tagged action with the given handler and data.
     */
    private void onSetListeners(final Type data, final ActionHandler handler) {
        Button negativeButton = getAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTag(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(this);

        for (int i = 0; i < buttons.size(); i++) {
            View view = buttons.get(i);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Action action = (Action) view.getTag();
                    action.perform(handler, data);
                }
            });
        }
    }

    /**
     * Показывает диалоговое окно.
     * @param message сообщение для пользователя.
     * @param data данные.
     * @param actions действия, доступные для пользователя.
     */
    public void show(Message message, Type data, Actions actions, ActionHandler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = onCreateView(actions, true);
        builder.setView(view);

        // Cancel is added with no listener here; onSetListeners later sets its click handling.
        builder.setNegativeButton(getString(android.R.string.cancel), null);

        AlertDialog alertDialog = builder.create();
        setMessage(message, alertDialog);
        show(alertDialog);

        onSetListeners(data, handler);
    }

    /**
     * Показывает диалоговое окно.
     * @param data данные.
     * @param actions действия, доступные для пользователя.
     */
    public void show(Type data, Actions actions, ActionHandler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = onCreateView(actions, false);
        builder.setView(view);

        AlertDialog alertDialog = builder.create();
        // Without a message, an empty Message is still passed, and the grid gets no top padding.
        Message message = new Message("", "");
        setMessage(message, alertDialog);

        show(alertDialog);
        onSetListeners(data, handler);
    }
}
