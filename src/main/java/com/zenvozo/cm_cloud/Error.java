/*
 * Holds the error details string that Gson reads from a server response.
 */
package com.zenvozo.cm_cloud;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Error implements Serializable {

    private static final long serialVersionUID = -2262797646998710619L;

    @Expose
    private String details;

    public String getDetails() {
        return details;
    }

}
