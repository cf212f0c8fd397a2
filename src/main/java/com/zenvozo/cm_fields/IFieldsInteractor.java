package com.zenvozo.cm_fields;

import java.util.List;

/**
 * Reads and extends the layer's fields off the UI thread; results come back on the UI thread.
 */
public interface IFieldsInteractor {

    void loadFields();

    void addFields(List<ManagedField> newFields);

    interface Callback {

        void onFieldsLoaded(List<ManagedField> fields);

        /** The fields were added (success) or the layer refused them. */
        void onFieldsAdded(boolean success);
    }
}
