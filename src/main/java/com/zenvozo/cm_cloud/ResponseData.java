package com.zenvozo.cm_cloud;

/**
 * Data of a cloud request with the error text that came with it (null or empty when there is none).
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
