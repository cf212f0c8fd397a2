package com.zenvozo.cm_fields;

import java.util.List;

/**
 * The fields screen as its presenter drives it.
 */
public interface IFieldsView {

    void setProgressBar(boolean active);

    void setContent(boolean active);

    void setFields(List<? extends ManagedField> fields);

    void addField(ManagedField managedField);

    void removeField(ManagedField managedField);

    void setApplyMenuItem(boolean visible);
}
