package com.zenvozo.cm_cloud;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * A reply of the cloud server: successful unless it carries an error.
 */
public class ServerResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    @Expose
    private Error error;

    public boolean isSuccess() {
        return error == null;
    }

    public Error getError() {
        return error;
    }
}
