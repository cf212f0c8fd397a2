package com.zenvozo.cm_fields;

import android.util.Log;

import com.zenvozo.threading.IBackgroundThread;
import com.zenvozo.threading.IMainThread;

import java.util.List;

public class FieldsInteractor implements IFieldsInteractor {

    private static final String TAG = FieldsInteractor.class.getName();

    private final IMainThread mainThread;
    private final IBackgroundThread backgroundThread;
    private final FieldsRepository repository;
    private final Callback callback;

    public FieldsInteractor(IMainThread mainThread, IBackgroundThread backgroundThread,
                            FieldsRepository repository, Callback callback) {
        this.mainThread = mainThread;
        this.backgroundThread = backgroundThread;
        this.repository = repository;
        this.callback = callback;
    }

    @Override
    public void loadFields() {
        backgroundThread.post(new Runnable() {
            @Override
            public void run() {
                final List<ManagedField> fields = repository.getFields();
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFieldsLoaded(fields);
                    }
                });
            }
        });
    }

    @Override
    public void addFields(final List<ManagedField> newFields) {
        backgroundThread.post(new Runnable() {
            @Override
            public void run() {
                boolean success = true;
                try {
                    repository.addFields(newFields);
                } catch (Exception e) {
                    Log.e(TAG, "Fields were not added", e);
                    success = false;
                }
                final boolean result = success;
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFieldsAdded(result);
                    }
                });
            }
        });
    }
}
