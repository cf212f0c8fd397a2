package com.zenvozo.cm_fields;

import android.widget.Toast;

import com.zenvozo.ade.core.ADE;

import java.util.ArrayList;
import java.util.List;

/**
 * New fields (those without a stored Field) may be applied once each has a name and a type.
 */
public class FieldsPresenter implements IFieldsPresenter {

    private IFieldsInteractor interactor;
    private IFieldsView view;
    private List<ManagedField> fields;

    @Override
    public void setInteractor(IFieldsInteractor interactor) {
        this.interactor = interactor;
    }

    @Override
    public void bindView(IFieldsView view) {
        this.view = view;
        if (fields == null) {
            view.setContent(false);
            view.setProgressBar(true);
            interactor.loadFields();
        } else {
            view.setFields(fields);
            onCheckNewFields();
        }
    }

    @Override
    public void unbindView() {
        view = null;
    }

    @Override
    public void onFieldsLoaded(List<ManagedField> fields) {
        this.fields = new ArrayList<>(fields);
        if (view == null) {
            return;
        }
        view.setProgressBar(false);
        view.setContent(true);
        view.setFields(this.fields);
        onCheckNewFields();
    }

    @Override
    public void onFieldsAdded(boolean success) {
        if (!success) {
            Toast.makeText(ADE.getContext(), R.string.msg_failed_add_fields, Toast.LENGTH_SHORT).show();
        }
        // Whatever the layer holds now is shown again: the added fields come back as stored ones.
        fields = null;
        if (view != null) {
            bindView(view);
        }
    }

    @Override
    public void onAddNewFieldClicked() {
        if (fields == null) {
            return;
        }
        ManagedField field = new ManagedField();
        fields.add(field);
        if (view != null) {
            view.addField(field);
        }
        onCheckNewFields();
    }

    @Override
    public void onRemoveFieldClicked(ManagedField managedField) {
        if (fields == null || managedField.getField() != null) {
            return;
        }
        fields.remove(managedField);
        if (view != null) {
            view.removeField(managedField);
        }
        onCheckNewFields();
    }

    @Override
    public void onCheckNewFields() {
        if (view != null) {
            List<ManagedField> newFields = getNewFields();
            view.setApplyMenuItem(newFields != null && !newFields.isEmpty());
        }
    }

    @Override
    public void onApplyClicked() {
        List<ManagedField> newFields = getNewFields();
        if (newFields == null || newFields.isEmpty()) {
            return;
        }
        if (view != null) {
            view.setApplyMenuItem(false);
            view.setContent(false);
            view.setProgressBar(true);
        }
        interactor.addFields(newFields);
    }

    /** The new fields, or null while one of them lacks a name or a type. */
    private List<ManagedField> getNewFields() {
        if (fields == null) {
            return null;
        }
        List<ManagedField> newFields = new ArrayList<>();
        for (ManagedField field : fields) {
            if (field.getField() != null) {
                continue;
            }
            if (field.getName() == null || field.getName().isEmpty() || field.getType() == null) {
                return null;
            }
            newFields.add(field);
        }
        return newFields;
    }
}
