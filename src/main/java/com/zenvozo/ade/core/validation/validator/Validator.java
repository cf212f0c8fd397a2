/*
 * A single rule that checks a value and returns a Result.
 */
package com.zenvozo.ade.core.validation.validator;

public interface Validator<Type> {

    Result validate(Type data);
}
