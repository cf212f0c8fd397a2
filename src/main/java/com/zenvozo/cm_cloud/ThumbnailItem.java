package com.zenvozo.cm_cloud;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A catalog thumbnail as the server sends it (the image Base64-encoded) and as it is kept locally.
 */
@Entity
public class ThumbnailItem implements Serializable {
    private static final long serialVersionUID = -4135112374470526841L;

    @PrimaryKey
    @NonNull
    @Expose
    @SerializedName("id")
    private String id = "";

    @Expose
    @SerializedName("image")
    private String image;

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
