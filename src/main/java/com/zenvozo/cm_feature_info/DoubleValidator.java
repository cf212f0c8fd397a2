/*
 * Accepts text that Double.parseDouble turns into a finite number; unparsable text and results
 * that overflow to infinity are rejected.
 */
package com.zenvozo.cm_feature_info;

import com.zenvozo.ade.core.validation.validator.Result;
import com.zenvozo.ade.core.validation.validator.Validator;

public class DoubleValidator implements Validator<String> {

    @Override
    public Result validate(String text) {
        try {
            Double num = Double.valueOf(Double.parseDouble(text));
            // For example "1e400" parses to Infinity and is rejected, while "1e300" is accepted.
            if (num.isInfinite()) {
                return Result.invalid();
            } else {
                return Result.valid();
            }
        } catch (NumberFormatException exc) {
            return Result.invalid();
        }
    }

}
