package com.zenvozo.cm_fields;

/**
 * Keeps the layer's stored fields and the new ones the user adds until they are applied.
 */
public interface IFieldsPresenter extends TableListener, IFieldsInteractor.Callback {

    void setInteractor(IFieldsInteractor interactor);

    void bindView(IFieldsView view);

    void unbindView();

    void onAddNewFieldClicked();

    void onApplyClicked();
}
