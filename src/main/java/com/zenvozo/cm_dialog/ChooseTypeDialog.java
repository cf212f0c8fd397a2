/*
 * Shows a list of Type objects as one button per row, labelled by getName, in a scrolling alert
 * dialog with a cancel button, and finishes with the chosen object. show builds the view through
 * onCreateView and buildTable and shows the alert dialog. Only then does it attach the listeners,
 * because the negative button exists only after the dialog is shown.
 */
package com.zenvozo.cm_dialog;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.core.util.ui.UiUtils;
import com.zenvozo.ade.ui.dialog.Dialog;
import com.zenvozo.ade.ui.screen.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Диалог с набором кнопок, соответсвующих переданным типам.
 *
 * @param <T> тип (имя) одной кнопки диалога.
 */
public class ChooseTypeDialog<T extends Type> extends Dialog {

    /**
     * Kept by onCreateView so that buildTable can read the types by index.
     */
    private List<T> types;
    private TableLayout tableLayout;
    private List<Button> buttons;

    public ChooseTypeDialog(Activity activity) {
        super(activity);
    }

    protected View onCreateView(List<T> types) {
        ScrollView scrollView = new ScrollView(getActivity());
        tableLayout = new TableLayout(getActivity());
        tableLayout.setPadding(0, (int) UiUtils.dipToPixel(getActivity(), 16), 0, 0);
        tableLayout.setShrinkAllColumns(true);
        tableLayout.setStretchAllColumns(true);
        this.types = types;
        // One column, so the row count equals the number of types and each row gets exactly one
        // button.
        buildTable(types.size(), 1);
        scrollView.addView(tableLayout);

        FrameLayout rootView = new FrameLayout(getActivity());
        rootView.addView(scrollView);
        return rootView;
    }

    private void buildTable(int rows, int columns) {
        buttons = new ArrayList<>();
        for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
            TableRow row = new TableRow(getActivity());
            TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            tableRowParams.gravity = Gravity.CENTER_HORIZONTAL;
            for (int i = 0; i < columns; i++) {
                // With one column the index equals the row: 3 types give rows 0, 1 and 2, which
                // read types 0, 1 and 2.
                int typesIndex = rowIndex * (columns) + i;
                if (types.size() < typesIndex)
                    break;

                Button button = createButton(types.get(typesIndex));
                buttons.add(button);

                TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_VERTICAL;

                row.addView(button, params);
            }
            tableLayout.addView(row, tableRowParams);
        }
    }

    private Button createButton(T type) {
        Button button = new Button(getActivity());
        button.setText((type).getName());
        // The type object itself is the tag, and it becomes the dialog's result on click.
        button.setTag(type);

        int padding = getActivity().getDimensionPixelSize(R.dimen.map_action_dialog_padding);
        button.setPadding(padding, padding, padding, padding);

        // The background is the action-button selector, resolved with the activity's theme.
        button.setBackground(getActivity().getResources().
                getDrawable(R.drawable.selector_action_button, getActivity().getTheme()));
        return button;
    }

    private void onSetListeners() {
        // Cancel is tagged with its button code and handled by this dialog's own click handling,
        // in place of the builder's null listener.
        Button negativeButton = getAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTag(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(this);

        for (int i = 0; i < buttons.size(); i++) {
            Button button = buttons.get(i);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Any type button finishes the dialog with the positive code and its tagged
                    // type.
                    finish(android.app.Dialog.BUTTON_POSITIVE, view.getTag());
                }
            });
        }
    }

    public void show(Message message, List<T> types) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = onCreateView(types);
        builder.setView(view);
        builder.setNegativeButton(getString(R.string.dlg_btn_cancel), null);
        AlertDialog alertDialog = builder.create();
        setMessage(message, alertDialog);

        show(alertDialog);
        onSetListeners();
    }
}
