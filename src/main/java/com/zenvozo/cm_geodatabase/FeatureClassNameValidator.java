/*
 * Checks a proposed layer name: it must be non-empty, use only ASCII letters, digits and
 * underscores, and not start with a digit. Those failures carry no message, while a name already
 * among the layer manager's data set names fails with a "name exists" message.
 */
package com.zenvozo.cm_geodatabase;

import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.core.validation.validator.PatternValidator;
import com.zenvozo.ade.core.validation.validator.Result;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 要素集名称Validator
 */
public class FeatureClassNameValidator extends PatternValidator {

    @Override
    public String getPattern() {
        return pattern;
    }

    private final String pattern = "^[a-zA-Z0-9_]*$";

    @Override
    public Result validate(String value) {
        Matcher matcher = Pattern.compile(getPattern()).matcher(value);
        // The empty check comes first, so charAt(0) is never reached on an empty string.
        if (value.equals("") || !matcher.matches() || Character.isDigit(value.charAt(0))) {
            return Result.invalid();
        } else if (isExistName(value)) {
            return Result.invalid(new Message(R.string.header_sorry, R.string.msg_layer_name_exists));
        }
        return Result.valid();
    }

    public boolean isExistName(String str) {
        try {
            return LayerManager.Companion.getDataSetNames().contains(str);
        } catch (Exception e) {
            // A failed lookup counts as no clash, so the name passes.
            return false;
        }
    }
}
