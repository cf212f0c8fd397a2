/*
 * List adapter for a layer's field table. Each row shows a ManagedField's name and type. Rows
 * backed by an existing SDK Field are read-only. New rows show a delete icon and let the user set
 * the name through an input dialog and the type through ChooseTypeDialog. After either edit, the
 * adapter calls onCheckNewFields on the TableListener once both name and type are set, and then
 * redraws. Each row's views carry its ManagedField as a tag: onLoadContent sets it and the click
 * listeners read it.
 */
package com.zenvozo.cm_fields;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.ui.adapter.Layout;
import com.zenvozo.ade.ui.adapter.LayoutAdapter;
import com.zenvozo.ade.ui.adapter.holder.ViewsHolder;
import com.zenvozo.ade.ui.dialog.Dialog;
import com.zenvozo.ade.ui.dialog.listener.ResultListener;
import com.zenvozo.ade.ui.screen.Activity;
import com.zenvozo.ade.ui.view.image.ImageView;
import com.zenvozo.carrymap.sdk.geodatabase.Field;
import com.zenvozo.cm_dialog.ChooseTypeDialog;
import com.zenvozo.cm_icons.SimpleIconName;

import java.util.ArrayList;
import java.util.List;

@Layout(layoutName = "lst_gpkg_item")
public class FieldsAdapter extends LayoutAdapter<ManagedField, FieldsAdapter.Holder> {

    /**
     * Receives removal and recheck events; FieldsFragment passes its presenter here.
     */
    private final TableListener listener;
    /**
     * One dialog and one builder are reused for every row, so each click reconfigures them for the
     * clicked field.
     */
    private final ChooseTypeDialog<FieldTypeWrapper> chooseTypeDialog;
    private final MaterialDialog.Builder inputDialogBuilder;

    /**
     * Types offered for new fields, in the order they appear in the chooser.
     */
    private final Field.Type[] types = new Field.Type[]{
            Field.Type.STRING,
            Field.Type.INTEGER,
            Field.Type.DOUBLE,
            Field.Type.DATE,
            Field.Type.BOOLEAN
    };

    FieldsAdapter(Activity activity, TableListener listener) {
        super(activity);
        this.listener = listener;
        chooseTypeDialog = new ChooseTypeDialog<>(activity);
        inputDialogBuilder = new MaterialDialog.Builder(activity);
    }

    @Override
    protected Holder onCreateHolder(View layout) {
        return new Holder(layout);
    }

    @Override
    protected void onSetListeners(Holder holder) {
        super.onSetListeners(holder);
        // Listeners are attached once per holder, so they read the current row from the view's tag
        // instead of capturing it.
        holder.deleteImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManagedField field = (ManagedField) v.getTag();
                listener.onRemoveFieldClicked(field);
            }
        });
        holder.nameRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ManagedField field = (ManagedField) v.getTag();
                // Rows with an existing Field cannot be renamed; the click is ignored.
                if (field.getField() != null) {
                    return;
                }
                // The input is prefilled with the current name and empty input is not allowed; the
                // callback runs on each keystroke.
                inputDialogBuilder
                        .title(R.string.header_add_field_name)
                        .input(null, field.getName(), false, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                EditText editText = dialog.getInputEditText();
                                if (editText == null) {
                                    return;
                                }
                                String name = String.valueOf(editText.getText());
                                // The duplicate check ignores case and skips the field being
                                // edited. For example, naming a new field "NAME" while "name"
                                // exists shows an error and disables OK.
                                for (ManagedField managedField : getCollection()) {
                                    if (field.equals(managedField)) {
                                        continue;
                                    }
                                    if (name.equalsIgnoreCase(managedField.getName())) {
                                        editText.setError(getString(R.string.msg_same_name_alreary_exists));
                                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                                        break;
                                    }
                                }
                            }
                        })
                        .alwaysCallInputCallback()
                        .positiveText(R.string.dlg_btn_ok)
                        .negativeText(R.string.dlg_btn_cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                EditText editText = dialog.getInputEditText();
                                if (editText == null) {
                                    return;
                                }
                                String name = String.valueOf(editText.getText());
                                // The name is stored exactly as typed; the presenter is notified
                                // only when a type is also present.
                                field.setName(name);
                                if (field.getName() != null && field.getType() != null) {
                                    listener.onCheckNewFields();
                                }
                                // Redrawing switches the caption from the gray placeholder to the
                                // name in black.
                                notifyDataSetChanged();
                            }
                        }).show();
            }

        });
        holder.typeRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManagedField field = (ManagedField) v.getTag();
                if (field.getField() != null) {
                    return;
                }
                // The tag is set after show; the result listener reads the field back from the
                // sender's tag, not from this click.
                chooseTypeDialog.show(new Message(R.string.header_choose_type, ""), types());
                chooseTypeDialog.setTag(field);
                chooseTypeDialog.setResultListener(new ResultListener() {
                    @Override
                    public boolean onResult(Dialog sender) {
                        // Only a result of -1 applies the chosen type; any other result leaves the
                        // field unchanged.
                        if (sender.getResult() == -1) {
                            ManagedField mf = (ManagedField) sender.getTag();
                            FieldTypeWrapper data = (FieldTypeWrapper) sender.getData();
                            mf.setType(data.getType());
                            if (mf.getName() != null && mf.getType() != null) {
                                listener.onCheckNewFields();
                            }
                            notifyDataSetChanged();
                        }
                        // Returns true for every result.
                        return true;
                    }
                });
            }
        });
    }

    /**
     * Builds new wrappers on each call, in the order of the types array, each with its localized
     * name.
     */
    private List<FieldTypeWrapper> types() {
        List<FieldTypeWrapper> types = new ArrayList<>();
        for (Field.Type type : this.types) {
            String name = getTypeName(type);
            FieldTypeWrapper wrapper = new FieldTypeWrapper(type, name);
            types.add(wrapper);
        }
        return types;
    }

    @Override
    protected void onLoadContent(Holder holder, ManagedField field, int position) {
        // A field with no name yet shows a light-gray placeholder in place of its name.
        if (field.getName() == null) {
            holder.captionTextView.setText(getString(R.string.frg_gpkg_txt_field_name));
            holder.captionTextView.setTextColor(ADE.getColor(R.color.text_gray_light));
        } else {
            holder.captionTextView.setText(field.getName());
            holder.captionTextView.setTextColor(ADE.getColor(R.color.text_black));
        }
        Field.Type type = field.getType();
        if (type == null) {
            holder.typeTextView.setText(getString(R.string.frg_fields_txt_field_type));
            holder.typeTextView.setTextColor(ADE.getColor(R.color.text_gray_light));
        } else {
            String typeValue = getTypeName(type);
            holder.typeTextView.setText(typeValue);
            holder.typeTextView.setTextColor(ADE.getColor(R.color.text_black));
        }
        // Views are recycled, so visibility is reset on each bind; otherwise a row reused from a
        // new field would keep the delete icon on an existing field.
        holder.deleteImageView.setVisibility(View.GONE);
        // Tags are set on each bind, so recycled views always point to the row now shown.
        holder.nameRelativeLayout.setTag(field);
        holder.typeRelativeLayout.setTag(field);
        holder.deleteImageView.setTag(field);
        if (field.getField() == null) {
            holder.deleteImageView.setVisibility(View.VISIBLE);
        }
    }

    private String getTypeName(Field.Type type) {
        if (type == Field.Type.STRING) {
            return getString(R.string.field_text_type);
        } else if (type == Field.Type.INTEGER) {
            return getString(R.string.field_integer_type);
        } else if (type == Field.Type.DOUBLE) {
            return getString(R.string.field_double_type);
        } else if (type == Field.Type.DATE) {
            return getString(R.string.field_date_type);
        } else if (type == Field.Type.BOOLEAN) {
            return getString(R.string.field_boolean_type);
        } else {
            // Types outside the five listed, which existing fields can have, fall back to the enum
            // constant's name.
            return type.name();
        }
    }

    /**
     * Looks up a row's views once; the delete icon image is set when the holder is created.
     */
    class Holder extends ViewsHolder {

        private final RelativeLayout nameRelativeLayout;
        private final TextView captionTextView;
        private final TextView typeTextView;
        private final ImageView deleteImageView;
        private final RelativeLayout typeRelativeLayout;

        Holder(View layout) {
            super(layout);
            nameRelativeLayout = (RelativeLayout) findViewById(R.id.lst_gpkg_item_rel_name);
            captionTextView = (TextView) findViewById(R.id.lst_gpkg_item_text_caption);
            typeRelativeLayout = (RelativeLayout) findViewById(R.id.lst_gpkg_item_rel_value);
            typeTextView = (TextView) findViewById(R.id.lst_gpkg_item_text_value);
            deleteImageView = (ImageView) findViewById(R.id.lst_gpkg_item_img_delete_field);
            deleteImageView.setImageDrawable(SimpleIconName.img_action_delete.cell());
        }

    }

}
