/*
 * Carries the version string from a server reply: Gson fills the exposed "version" field and
 * getVersion returns it as read.
 */
package com.zenvozo.cm_cloud;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VersionResponse extends ServerResponse {
    private static final long serialVersionUID = -541639404793014617L;

    @Expose
    @SerializedName(value = "version")
    private String version;

    public String getVersion() {
        return version;
    }
}
