/*
 * Edits one symbol category: it reads a CategorySymbol and a geometry type from the intent, shows
 * the category's name and value, and hosts a SymbolFragment that edits the category's symbol. The
 * name and value dialogs write straight into categorySymbol and keep the matching button text in
 * sync. Leaving by the home button or by back goes through finish, which first has the fragment
 * save its symbol and then returns the edited category with RESULT_OK. Activity results that reach
 * this screen are forwarded to the hosted fragment.
 */
package com.zenvozo.cm_symbology;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.core.validation.validator.EmptyValidator;
import com.zenvozo.ade.core.validation.validator.GroupValidator;
import com.zenvozo.ade.core.validation.validator.NumberValidator;
import com.zenvozo.ade.core.validation.validator.Result;
import com.zenvozo.ade.core.validation.validator.Validator;
import com.zenvozo.ade.ui.dialog.Dialog;
import com.zenvozo.ade.ui.dialog.listener.ResultListener;
import com.zenvozo.ade.ui.screen.Layout;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.cm_basic.BasicActivity;
import com.zenvozo.cm_dialog.ChooseStringDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 符号化界面的Activity。
 */
@Layout(layoutName = "act_symbol", toolbarName = "tool_bar")
public class SymbolActivity extends BasicActivity {
    private static final String TAG = SymbolActivity.class.getName();

    /**
     * The class-name prefix keeps this key distinct from other screens' extras; the same key
     * carries the incoming category and the edited category returned by finish.
     */
    public static final String KEY_INTENT_CATEGORY_SYMBOL = TAG + ".key_intent_category_symbol";
    public static final String KEY_INTENT_GEOMETRY_TYPE = TAG + ".key_intent_geometry_type";

    /**
     * The category being edited; the name and value dialogs change it in place, and finish sends
     * it back to the caller.
     */
    private CategorySymbol categorySymbol;
    /**
     * Not used by this activity itself; it is only handed on to SymbolFragment through its
     * arguments.
     */
    private Geometry.Type geometryType;

    private RelativeLayout categoryNameRelativeLayout;
    private Button categoryNameButton;
    private RelativeLayout categoryValueRelativeLayout;
    private Button categoryValueButton;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        setFinishAnimation(com.zenvozo.ade.R.anim.act_slide_in_right, com.zenvozo.ade.R.anim.act_slide_out_right);
        // The arguments must be read here because onPostFindViews and onFirstLoad dereference
        // categorySymbol without a null check, so the caller must supply the category extra.
        readArguments();
    }

    /**
     * 获取传入参数。
     */
    private void readArguments() {
        Intent intent = getIntent();
        this.categorySymbol = (CategorySymbol)intent.getSerializableExtra(KEY_INTENT_CATEGORY_SYMBOL);
        this.geometryType = (Geometry.Type)intent.getSerializableExtra(KEY_INTENT_GEOMETRY_TYPE);
    }

    @Override
    protected void onFindViews() {
        super.onFindViews();

        this.categoryNameRelativeLayout = (RelativeLayout)this.findViewById(R.id.act_symbol_rel_category_name);
        this.categoryNameButton = (Button)this.findViewById(R.id.act_symbol_btn_category_name);
        this.categoryValueRelativeLayout = (RelativeLayout)this.findViewById(R.id.act_symbol_rel_category_value);
        this.categoryValueButton = (Button)this.findViewById(R.id.act_symbol_btn_category_value);
    }

    @Override
    protected void onPostFindViews(Bundle savedInstanceState) {
        super.onPostFindViews(savedInstanceState);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The category name is used both as the screen title and as the text of the name row.
        this.setTitle(this.categorySymbol.getName());
        this.categoryNameButton.setText(this.categorySymbol.getName());

        // A default category has no value to edit, so its value row is hidden; otherwise the value
        // is shown through String.valueOf, e.g. Integer 3 as "3" and Boolean true as "true".
        if (this.categorySymbol.isDefault()) {
            this.categoryValueRelativeLayout.setVisibility(View.GONE);
        } else {
            this.categoryValueButton.setText(String.valueOf(this.categorySymbol.getValue()));
        }
    }

    @Override
    protected void onFirstLoad() {
        super.onFirstLoad();

        // The fragment receives the category's symbol source and the geometry type through its
        // argument Bundle, not through setters.
        Bundle argument = new Bundle();
        argument.putSerializable(SymbolFragment.KEY_BUNDLE_SYMBOL_SOURCE, this.categorySymbol.getSymbolSource());
        argument.putSerializable(SymbolFragment.KEY_BUNDLE_GEOMETRY_TYPE, this.geometryType);

        SymbolFragment symbolFragment = new SymbolFragment();
        symbolFragment.setArguments(argument);

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // replace puts the fragment into act_symbol_frm_content, which is the container that
        // getFragment looks up later.
        fragmentManager.beginTransaction().replace(R.id.act_symbol_frm_content, symbolFragment).commit();
    }

    /**
     * 获取内容Fragment。
     */
    private SymbolFragment getFragment() {
        // Returns whatever fragment is in the content container, or null if none has been added;
        // callers check for null before using it.
        return (SymbolFragment)this.getSupportFragmentManager().findFragmentById(R.id.act_symbol_frm_content);
    }

    @Override
    protected void onSetListeners() {
        super.onSetListeners();

        this.categoryNameRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name dialog is prefilled with the current name, the false argument disallows
                // empty input, and cancelable(false) means only OK or Cancel can close it.
                MaterialDialog materialDialog = new MaterialDialog.Builder(SymbolActivity.this)
                        .title(R.string.header_input_name)
                        .content(R.string.msg_category_name)
                        .input(null, SymbolActivity.this.categorySymbol.getName(), false, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {

                            }
                        })
                        .positiveText(R.string.dlg_btn_ok)
                        .negativeText(R.string.dlg_btn_cancel)
                        .cancelable(false)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // getInputEditText can be null, so OK does nothing rather than
                                // throwing when there is no input field.
                                EditText inputEditText = dialog.getInputEditText();
                                if (inputEditText == null) {
                                    return;
                                }

                                String categoryName = String.valueOf(inputEditText.getText());
                                // Only the in-memory category and the button change here; the
                                // caller receives the new name when finish returns the category.
                                SymbolActivity.this.categorySymbol.setName(categoryName);
                                SymbolActivity.this.categoryNameButton.setText(categoryName);
                            }
                        }).build();
                materialDialog.show();
            }
        });

        this.categoryValueRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The runtime type of the current value picks the editor: Boolean gets a
                // True/False list, String gets a text field that must not be empty, and anything
                // else, a null value included, gets a numeric field, e.g. an Integer 5 falls to
                // the last branch.
                Object value = SymbolActivity.this.categorySymbol.getValue();

                if (value instanceof Boolean) {
                    showBooleanValueDialog();
                } else if (value instanceof String) {
                    showStringValueDialog(new EmptyValidator() , InputType.TYPE_CLASS_TEXT);
                } else {
                    // Both checks are grouped into one Validator so the dialog can test the input
                    // against emptiness and number format together.
                    GroupValidator<String> groupValidator = new GroupValidator<>();
                    groupValidator.add(new EmptyValidator());
                    groupValidator.add(new NumberValidator());

                    showStringValueDialog(groupValidator, InputType.TYPE_CLASS_NUMBER);
                }
            }
        });
    }

    /**
     * 显示Boolean对应取值对话框。
     */
    private void showBooleanValueDialog() {
        // Boolean.parseBoolean ignores case, so the label "True" becomes true and "False" becomes
        // false.
        List<String> list = new ArrayList<>();
        list.add("True");
        list.add("False");

        ChooseStringDialog dialog = new ChooseStringDialog(this);
        dialog.show(new Message(R.string.header_choose_value, R.string.msg_corresponding_value), list);
        dialog.setResultListener(new ResultListener() {
            @Override
            public boolean onResult(Dialog dialog) {
                // The choice is applied only when the dialog result equals -1; any other result
                // leaves the value and the button unchanged.
                if (dialog.getResult() == -1) {
                    Boolean value = Boolean.parseBoolean((String)dialog.getData());
                    SymbolActivity.this.categorySymbol.setValue(value);
                    SymbolActivity.this.categoryValueButton.setText(String.valueOf(value));
                }

                return true;
            }
        });
    }

    /**
     * 显示字符串对应取值对话框。
     */
    private void showStringValueDialog(final Validator<String> validator, int inputType) {
        // Shared by the text and numeric editors; inputType both selects the keyboard and later
        // decides whether the OK handler parses a number.
        MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                .title(R.string.header_input_value)
                .content(R.string.msg_corresponding_value)
                .input(null, String.valueOf(this.categorySymbol.getValue()), false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // Checks the current text; when it is invalid and the validator supplies a
                        // message, that message is shown as the field's error, and OK is enabled
                        // only for valid input.
                        EditText inputEditText = dialog.getInputEditText();
                        if (inputEditText == null) {
                            return;
                        }

                        String valueString = String.valueOf(inputEditText.getText());
                        Result result = validator.validate(valueString);
                        if (!result.isValid()) {
                            Message message = result.getMessage();
                            if (message != null) {
                                inputEditText.setError(message.getDescription());
                            }
                        }
                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(result.isValid());
                    }
                })
                .inputType(inputType)
                .positiveText(R.string.dlg_btn_ok)
                .negativeText(R.string.dlg_btn_cancel)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        EditText inputEditText = dialog.getInputEditText();
                        if (inputEditText == null) {
                            return;
                        }

                        String valueString = String.valueOf(inputEditText.getText());

                        // Integer parsing is tried first, so "12" is stored as Integer 12, while
                        // "12.5" and "3000000000", which fail int parsing, are stored as Double
                        // 12.5 and 3.0E9.
                        if (inputType == InputType.TYPE_CLASS_NUMBER) {
                            Number value;
                            try {
                                value = Integer.parseInt(valueString);
                            } catch (NumberFormatException e) {
                                value = Double.parseDouble(valueString);
                            }
                            SymbolActivity.this.categorySymbol.setValue(value);
                            SymbolActivity.this.categoryValueButton.setText(String.valueOf(value));
                        } else {
                            // Text values are stored exactly as typed.
                            SymbolActivity.this.categorySymbol.setValue(valueString);
                            SymbolActivity.this.categoryValueButton.setText(String.valueOf(valueString));
                        }
                    }
                }).build();
        materialDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result of super is ignored; only the home item is handled here, and every other item
        // returns false.
        super.onOptionsItemSelected(item);

        if (item.getItemId() != android.R.id.home) {
            return false;
        }

        // Home goes through finish so the symbol is saved and the result is set, the same as back.
        this.finish();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Results that arrive here are passed to the content fragment, if there is one.
        SymbolFragment fragment = this.getFragment();
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void finish() {
        // The fragment saves its symbol before the result is built, so the category returned to
        // the caller already carries the saved symbol.
        SymbolFragment fragment = this.getFragment();
        if (fragment != null) {
            fragment.saveSymbol();
        }

        Intent intent = new Intent();
        intent.putExtra(KEY_INTENT_CATEGORY_SYMBOL, this.categorySymbol);
        // RESULT_OK is set on every exit, whether or not anything was edited.
        this.setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back is routed through finish instead of the default handling, so it also saves and
        // returns the category.
        this.finish();
    }
}
