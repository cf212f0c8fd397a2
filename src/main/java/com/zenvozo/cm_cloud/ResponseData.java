package com.zenvozo.cm_cloud;

/**
 * The result of a server request: the response, and the error text when it failed (empty when a cached response
 * stands for an unchanged one).
 */
public class ResponseData<Type> {

    private final Type response;
    private final String error;

    public ResponseData(Type response, String error) {
        this.response = response;
        this.error = error;
    }

    public Type getResponse() {
        return response;
    }

    public String getError() {
        return error;
    }

    public boolean isSuccess() {
        return error == null || error.isEmpty();
    }
}
