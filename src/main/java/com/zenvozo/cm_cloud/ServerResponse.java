package com.zenvozo.cm_cloud;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Common part of the server's answers: an error object when the request failed.
 */
public class ServerResponse implements Serializable {
    private static final long serialVersionUID = 3870372128702641237L;

    @Expose
    @SerializedName("error")
    private Error error;

    public boolean isSuccess() {
        return error == null;
    }

    public Error getError() {
        return error;
    }
}
