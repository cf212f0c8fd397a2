package com.zenvozo.ade.core.validation.validator;

/**
 * Accepts text that reads as a decimal number.
 */
public class NumberValidator implements Validator<String> {

    @Override
    public Result validate(String data) {
        try {
            Double.parseDouble(data);
            return Result.valid();
        } catch (NullPointerException | NumberFormatException e) {
            return Result.invalid();
        }
    }
}
