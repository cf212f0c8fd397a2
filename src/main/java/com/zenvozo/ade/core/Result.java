/*
 * Carries either data or an error; each public constructor fills one field and leaves the others
 * null. isError is true only when a message or an exception is present, so a Result built from
 * null data still counts as a success, and getData then returns null.
 */
package com.zenvozo.ade.core;

import com.zenvozo.ade.core.message.Message;

/**
 * Outcome of an operation: either data, or an error described by a message and/or an exception.
 */
public class Result<Data> {

    private final Data data;
    private final Message message;
    private final Exception exception;

    public Result(Data data) {
        this(data, null, null);
    }

    public Result(Message message) {
        this(null, message, null);
    }

    public Result(Exception exception) {
        this(null, null, exception);
    }

    private Result(Data data, Message message, Exception exception) {
        this.data = data;
        this.message = message;
        this.exception = exception;
    }

    public boolean isError() {
        return message != null || exception != null;
    }

    public Data getData() {
        return data;
    }

    public Message getMessage() {
        return message;
    }

    public Exception getException() {
        return exception;
    }
}
