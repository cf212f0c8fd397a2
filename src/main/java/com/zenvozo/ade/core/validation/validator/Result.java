/*
 * Holds a validation outcome: every valid result is the same shared instance with no message, and
 * each invalid call makes a new one, with or without a Message.
 */
package com.zenvozo.ade.core.validation.validator;

import com.zenvozo.ade.core.message.Message;

/**
 * Outcome of a validation; an invalid one may say why.
 */
public class Result {

    /**
     * Shared because it has no message; compare outcomes with isValid, not by reference.
     */
    private static final Result VALID = new Result(true, null);

    private final boolean isValid;
    private final Message message;

    private Result(boolean isValid, Message message) {
        this.isValid = isValid;
        this.message = message;
    }

    public static Result valid() {
        return VALID;
    }

    public static Result invalid() {
        return new Result(false, null);
    }

    public static Result invalid(Message message) {
        return new Result(false, message);
    }

    public boolean isValid() {
        return isValid;
    }

    public Message getMessage() {
        return message;
    }
}
