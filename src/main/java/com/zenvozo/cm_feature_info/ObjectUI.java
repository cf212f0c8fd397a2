package com.zenvozo.cm_feature_info;

import android.text.Editable;
import android.text.TextWatcher;

import java.lang.ref.WeakReference;

/**
 * Pieces shared by the rows that show one field of an object.
 */
public final class ObjectUI {

    private ObjectUI() {
    }

    /**
     * Reports the user's edits of a field row's text to the handler, with the row's field.
     */
    public static class TextListener implements TextWatcher {
        private FeatureInfoEditText textView;
        private FieldContent fieldContent;
        private WeakReference<IFeatureInfoViewHandler> handler;

        public FeatureInfoEditText getTextView() {
            return textView;
        }

        public void setTextView(FeatureInfoEditText textView) {
            this.textView = textView;
        }

        public FieldContent getFieldContent() {
            return fieldContent;
        }

        public void setFieldContent(FieldContent fieldContent) {
            this.fieldContent = fieldContent;
        }

        public WeakReference<IFeatureInfoViewHandler> getHandler() {
            return handler;
        }

        public void setHandler(WeakReference<IFeatureInfoViewHandler> handler) {
            this.handler = handler;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            IFeatureInfoViewHandler h = handler == null ? null : handler.get();
            if (h != null)
                h.featureInfoViewTextDidChange(fieldContent == null ? null : fieldContent.getField(), s.toString());
        }
    }
}
