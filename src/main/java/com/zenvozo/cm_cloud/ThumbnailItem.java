/*
 * Room row and Gson model for one server thumbnail. The id is the primary key and starts as an
 * empty string, never null. PreviewManager puts the version into the cached file name, so a new
 * version is downloaded again.
 */
package com.zenvozo.cm_cloud;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * A catalog thumbnail the server knows: its id and the version of its image.
 */
@Entity
public class ThumbnailItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @PrimaryKey
    @NonNull
    @Expose
    private String id = "";

    @Expose
    private String version;

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
