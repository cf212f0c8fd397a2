/*
 * Shows a list of strings as one full-width button per row in a scrolling alert dialog and
 * finishes with the string the user picks. show builds the view through onCreateView and
 * buildTable, then attaches click listeners once the dialog is shown. With setHasNullValue(true),
 * a "no data" entry is placed first, and a click on it finishes with null instead of a string.
 * Each button's tag holds the original string, so upper-casing changes only what is displayed.
 */
package com.zenvozo.cm_dialog;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.core.util.ui.UiUtils;
import com.zenvozo.ade.ui.dialog.Dialog;
import com.zenvozo.ade.ui.screen.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog for selecting a string.
 */
public class ChooseStringDialog extends Dialog {
    private TableLayout tableLayout;
    private List<Button> buttons;
    /**
     * Working copy of the shown strings, so inserting the no-data label leaves the caller's list
     * unchanged.
     */
    private List<String> buttonNames;
    /**
     * Read both while building the list and on each click, so it has to be set before show and
     * stay the same while the dialog is open.
     */
    private boolean hasNullValue;

    public ChooseStringDialog(Activity activity) {
        super(activity, true);
    }

    /**
     * Добавляет в диалоговое окно кнопку для удаления значения данных.
     * @param hasNullValue true, если требуется показать кнопку удаления значения.
     */
    public void setHasNullValue(boolean hasNullValue) {
        this.hasNullValue = hasNullValue;
    }

    protected View onCreateView(List<String> strings, boolean toUppercase) {
        ScrollView scrollView = new ScrollView(getActivity());
        tableLayout = new TableLayout(getActivity());
        tableLayout.setPadding(0, (int) UiUtils.dipToPixel(getActivity(), 16), 0, 0);
        tableLayout.setShrinkAllColumns(true);
        tableLayout.setStretchAllColumns(true);
        buttonNames = new ArrayList<>();
        buttonNames.addAll(strings);
        // Inserted at index 0, so the no-data choice is the first button, above all values.
        if (hasNullValue)
            buttonNames.add(0, getString(R.string.no_data_field_value));
        buildTable(buttonNames.size(), toUppercase);
        scrollView.addView(tableLayout);

        FrameLayout rootView = new FrameLayout(getActivity());
        rootView.addView(scrollView);
        return rootView;
    }

    private void buildTable(int amount, boolean toUppercase) {
        buttons = new ArrayList<>();
        // One row per string, each holding its button between two dividers, so neighbouring rows
        // show two stacked dividers between their buttons.
        for (int index = 0; index < amount; index++) {
            final TableRow row = new TableRow(getActivity());
            TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            tableRowParams.gravity = Gravity.CENTER_HORIZONTAL;
            final Button button = createButton(buttonNames.get(index), toUppercase);
            buttons.add(button);
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(createDivider());
            layout.addView(button);
            layout.addView(createDivider());
            row.addView(layout, layoutParams);
            tableLayout.addView(row, tableRowParams);
        }
    }

    private View createDivider() {
        View divider = new View(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) UiUtils.dipToPixel(getActivity(), 0.5f));
        divider.setLayoutParams(params);
        divider.setBackgroundResource(com.zenvozo.ade.R.color.divider_light);
        return divider;
    }

    private Button createButton(String text, boolean toUppercase) {
        Button button = new Button(getActivity());
        // Only the label is upper-cased: "abc" shows as "ABC", but the tag, and so the returned
        // value, stays "abc".
        button.setText(toUppercase ? text.toUpperCase() : text);
        button.setTag(text);

        int padding = getActivity().getDimensionPixelSize(R.dimen.map_action_dialog_padding);
        button.setPadding(padding, padding, padding, padding);

        UiUtils.setBackground(ADE.getDrawable(R.drawable.selector_bg_list_item), button);

        return button;
    }

    private void onSetListeners() {
        getAlertDialog();
        for (int i = 0; i < buttons.size(); i++) {
            Button button = buttons.get(i);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Object value = view.getTag();
                    // A click whose tag equals the no-data label is turned into null, so the
                    // caller gets null rather than the label text.
                    if (hasNullValue) {
                        String noDataFieldValue = getString(R.string.no_data_field_value);
                        if (noDataFieldValue.equals(String.valueOf(value)))
                            value = null;
                    }
                    // Every choice, including null, finishes the dialog with the positive button
                    // code.
                    finish(AlertDialog.BUTTON_POSITIVE, value);
                }
            });
        }
    }

    public void show(Message message, List<String> values) {
        show(message, values, false);
    }

    /**
     * toUppercase is passed down to createButton; the two-argument overload keeps the strings as
     * given.
     */
    public void show(Message message, List<String> values, boolean toUppercase) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = onCreateView(values, toUppercase);
        builder.setView(view);

        builder.setNegativeButton(getString(R.string.dlg_btn_cancel), null);
        AlertDialog alertDialog = builder.create();
        setMessage(message, alertDialog);
        show(alertDialog);

        onSetListeners();
    }
}
