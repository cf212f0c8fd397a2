/*
 * Rejects null, empty, or any name ProjectManager.isValidName refuses, and accepts everything
 * else; the null and empty checks run first, so isValidName never sees null.
 */
package com.zenvozo.cm_project_session;

import com.zenvozo.ade.core.validation.validator.Result;
import com.zenvozo.ade.core.validation.validator.Validator;

public class ProjectNameValidator implements Validator<String> {
    @Override
    public Result validate(String value) {
        if (
            value == null ||
            value.isEmpty() ||
            !ProjectManager.isValidName(value)
        ) {
            return Result.invalid();
        }
        return Result.valid();
    }
}
