/*
 * Validates text against a regex that subclasses give through getPattern, which is read again on
 * every validate call.
 */
package com.zenvozo.ade.core.validation.validator;

import java.util.regex.Pattern;

/**
 * Accepts text that matches the whole pattern.
 */
public abstract class PatternValidator implements Validator<String> {

    public abstract String getPattern();

    @Override
    public Result validate(String data) {
        // Null is checked first, since matching null would throw.
        return data != null && Pattern.matches(getPattern(), data) ? Result.valid() : Result.invalid();
    }
}
