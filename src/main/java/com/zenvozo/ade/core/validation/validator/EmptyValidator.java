package com.zenvozo.ade.core.validation.validator;

/**
 * Accepts any text that is not null or empty.
 */
public class EmptyValidator implements Validator<String> {

    @Override
    public Result validate(String data) {
        return data == null || data.isEmpty() ? Result.invalid() : Result.valid();
    }
}
