package com.zenvozo.ade.core.validation.validator;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its validators in the order added and returns the first invalid result.
 */
public class GroupValidator<Type> implements Validator<Type> {

    private final List<Validator<Type>> validators = new ArrayList<>();

    public void add(Validator<Type> validator) {
        validators.add(validator);
    }

    @Override
    public Result validate(Type data) {
        for (Validator<Type> validator : validators) {
            Result result = validator.validate(data);
            if (!result.isValid()) {
                return result;
            }
        }
        return Result.valid();
    }
}
